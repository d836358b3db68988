/*
 * Boolean negation of one wrapped predicate, evaluated with the same context, cache and arguments
 * as the caller gave.
 */
package com.draterel.extract;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class Not<T,C> extends ExtractorBase<T,Boolean,C> implements Predicate<T,C> {
	private Predicate<T,C> predicate;

	public Not(Predicate<T,C> predicate) {
		super(0, null);
		this.predicate = predicate;
	}

	@Override
	protected Boolean extractInternal(C context, Map<C, Map<Extractor<T, ? super Boolean, C>, ? super Boolean>> cache, T... obj) {
		// The inner result is unboxed, so a null Boolean from the predicate throws
		// NullPointerException here.
		return !predicate.extract(context, cache, obj);
	}

	@Override
	protected Collection<? extends Extractor<T, ?, C>> operands() {
		return Collections.singletonList(predicate);
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, Boolean, C> other) {
		// Equality rests on the operand alone, as negation has no other settings.
		return sameOperands(other) ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

}
