package com.draterel.extract;

import java.util.concurrent.TimeUnit;

/**
 * left >= right: numbers compare numerically, other values as Comparable.
 */
public class GreaterEqual<T,V,C> extends BinaryExtractor<T,V,Boolean,C> implements Predicate<T,C> {

	public GreaterEqual(double initialCost, TimeUnit costUnit, Extractor<T,V,C> left, Extractor<T,V,C> right) {
		super(initialCost, costUnit, left, right);
	}

	@Override
	protected Boolean apply(V l, V r) {
		return compare(l, r)>=0;
	}

}
