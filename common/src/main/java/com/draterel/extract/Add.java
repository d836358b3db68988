package com.draterel.extract;

import java.util.concurrent.TimeUnit;

/**
 * left + right: string concatenation where either side is a String, else numeric addition.
 */
public class Add<T,C> extends BinaryExtractor<T,Object,Object,C> {

	public Add(double initialCost, TimeUnit costUnit, Extractor<T,Object,C> left, Extractor<T,Object,C> right) {
		super(initialCost, costUnit, left, right);
	}

	@Override
	protected Object apply(Object l, Object r) {
		if (l instanceof String || r instanceof String) {
			return String.valueOf(l)+r;
		}
		return arithmetic(l, r, '+');
	}

}
