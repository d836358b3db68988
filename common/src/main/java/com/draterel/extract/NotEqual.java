package com.draterel.extract;

import java.util.concurrent.TimeUnit;

/**
 * The negation of Equal with the same operands and operator.
 */
public class NotEqual<T,V,C> extends Equal<T,V,C> {

	public NotEqual(double initialCost, TimeUnit costUnit, Extractor<T,V,C> left, Extractor<T,V,C> right, boolean operator) {
		super(initialCost, costUnit, left, right, operator);
	}

	@Override
	protected Boolean apply(V l, V r) {
		return !super.apply(l, r);
	}

}
