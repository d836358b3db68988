package com.draterel.extract;

import java.util.concurrent.TimeUnit;

/**
 * With operator true, Java's == on the operands: numbers, characters and booleans by value,
 * other objects by identity. With operator false, left.equals(right).
 */
public class Equal<T,V,C> extends BinaryExtractor<T,V,Boolean,C> implements Predicate<T,C> {
	private boolean operator;

	public Equal(double initialCost, TimeUnit costUnit, Extractor<T,V,C> left, Extractor<T,V,C> right, boolean operator) {
		super(initialCost, costUnit, left, right);
		this.operator = operator;
	}

	@Override
	protected Boolean apply(V l, V r) {
		if (!operator) {
			return l.equals(r);
		}
		if (isNumeric(l) && isNumeric(r)) {
			return compare(l, r)==0;
		}
		return l instanceof Boolean ? l.equals(r) : l==r;
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, Boolean, C> other) {
		return super.compareTo(other)==ComparisonResult.EQUAL_NM && operator==((Equal<?,?,?>) other).operator ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

}
