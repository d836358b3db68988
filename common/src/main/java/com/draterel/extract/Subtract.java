/*
 * Numeric extractor that subtracts the right operand's value from the left's, leaving promotion
 * and result type to the shared arithmetic helper with '-'.
 */
package com.draterel.extract;

import java.util.concurrent.TimeUnit;

/**
 * left - right after Java's binary numeric promotion.
 */
public class Subtract<T,C> extends BinaryExtractor<T,Number,Number,C> {

	public Subtract(double initialCost, TimeUnit costUnit, Extractor<T,Number,C> left, Extractor<T,Number,C> right) {
		super(initialCost, costUnit, left, right);
	}

	@Override
	protected Number apply(Number l, Number r) {
		return arithmetic(l, r, '-');
	}

}
