/*
 * Tests whether the value of one wrapped extractor is an instance of a given class, evaluating
 * that extractor with the caller's context and cache.
 */
package com.draterel.extract;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * True where the extractor's value is an instance of the type.
 */
public class InstanceOfPredicate<T,V,C> extends ExtractorBase<T,Boolean,C> implements Predicate<T,C> {
	private Extractor<T,V,C> extractor;
	private Class<?> type;

	public InstanceOfPredicate(Extractor<T,V,C> extractor, Class<?> type) {
		super(0, null);
		this.extractor = extractor;
		this.type = type;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected Boolean extractInternal(C context, Map<C, Map<Extractor<T, ? super Boolean, C>, ? super Boolean>> cache, T... obj) {
		// Class.isInstance gives false for null, so a null value yields false rather than
		// throwing; the raw cast lets the Boolean-keyed cache reach an extractor of another value
		// type.
		return type.isInstance(extractor.extract(context, (Map) cache, obj));
	}

	@Override
	protected Collection<? extends Extractor<T, ?, C>> operands() {
		return Collections.singletonList(extractor);
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, Boolean, C> other) {
		// The short-circuit && reaches the cast only when sameOperands returned true.
		return sameOperands(other) && type.equals(((InstanceOfPredicate<?,?,?>) other).type) ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

}
