package com.draterel.extract;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Base of the two-operand extractors: computes a value of type V from two operands of type A,
 * with Java's rules for numbers (characters count as int).
 */
public abstract class BinaryExtractor<T,A,V,C> extends ExtractorBase<T,V,C> {
	protected Extractor<T,A,C> left;
	protected Extractor<T,A,C> right;

	protected BinaryExtractor(double initialCost, TimeUnit costUnit, Extractor<T,A,C> left, Extractor<T,A,C> right) {
		super(initialCost, costUnit);
		this.left = left;
		this.right = right;
	}

	protected abstract V apply(A l, A r);

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected V extractInternal(C context, Map<C, Map<Extractor<T, ? super V, C>, ? super V>> cache, T... obj) {
		// The operands keep their values in the same cache.
		Map<C, Map<Extractor<T, ? super A, C>, ? super A>> operandCache = (Map) cache;
		return apply(left.extract(context, operandCache, obj), right.extract(context, operandCache, obj));
	}

	@Override
	protected Collection<? extends Extractor<T, ?, C>> operands() {
		return Arrays.asList(left, right);
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, V, C> other) {
		return sameOperands(other) ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

	protected static boolean isNumeric(Object o) {
		return o instanceof Number || o instanceof Character;
	}

	private static Number number(Object o) {
		return o instanceof Character ? Integer.valueOf((Character) o) : (Number) o;
	}

	/**
	 * The type of binary numeric promotion: 0 int, 1 long, 2 float, 3 double.
	 */
	private static int rank(Number n) {
		if (n instanceof Integer || n instanceof Short || n instanceof Byte) {
			return 0;
		}
		return n instanceof Long ? 1 : n instanceof Float ? 2 : 3;
	}

	/**
	 * Compares numbers numerically, other values as Comparable.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected static int compare(Object l, Object r) {
		if (isNumeric(l) && isNumeric(r)) {
			Number a = number(l);
			Number b = number(r);
			return Math.max(rank(a), rank(b))<2 ? Long.compare(a.longValue(), b.longValue()) : Double.compare(a.doubleValue(), b.doubleValue());
		}
		return ((Comparable) l).compareTo(r);
	}

	/**
	 * Applies +, -, * or / after binary numeric promotion.
	 */
	protected static Number arithmetic(Object l, Object r, char op) {
		Number a = number(l);
		Number b = number(r);
		switch (Math.max(rank(a), rank(b))) {
		case 0: {
			int x = a.intValue(), y = b.intValue();
			return op=='+' ? x+y : op=='-' ? x-y : op=='*' ? x*y : x/y;
		}
		case 1: {
			long x = a.longValue(), y = b.longValue();
			return op=='+' ? x+y : op=='-' ? x-y : op=='*' ? x*y : x/y;
		}
		case 2: {
			float x = a.floatValue(), y = b.floatValue();
			return op=='+' ? x+y : op=='-' ? x-y : op=='*' ? x*y : x/y;
		}
		default: {
			double x = a.doubleValue(), y = b.doubleValue();
			return op=='+' ? x+y : op=='-' ? x-y : op=='*' ? x*y : x/y;
		}
		}
	}

}
