/*
 * Returns the same value for any objects and context; two constants compare EQUAL_NM when
 * Objects.equals holds for their values.
 */
package com.draterel.extract;

import java.util.Map;
import java.util.Objects;

/**
 * Extractor of a fixed value: no parameters, not context dependent.
 */
public class Constant<T,V,C> extends ExtractorBase<T,V,C> {
	private V value;

	public Constant(V value) {
		// Cost 0 with no unit, so getCost always gives 0 and runs are never timed.
		super(0, null);
		this.value = value;
	}

	@Override
	protected V extractInternal(C context, Map<C, Map<Extractor<T, ? super V, C>, ? super V>> cache, T... obj) {
		return value;
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, V, C> other) {
		// Objects.equals lets two constants holding null compare as equal.
		return other instanceof Constant && Objects.equals(value, ((Constant<?,?,?>) other).value) ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
