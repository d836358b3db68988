/*
 * Adapts any Boolean-valued extractor to the Predicate interface; the adapter forwards every call
 * with the same context, cache and arguments unchanged.
 */
package com.draterel.extract;

import java.util.Map;
import java.util.Set;

public class ExtractorUtil {

	/**
	 * Returns the extractor itself where it is a Predicate, else a Predicate that delegates to it.
	 */
	public static <T,C> Predicate<T,C> wrap(final Extractor<T,Boolean,C> extractor) {
		// A Predicate is returned as it is, so wrapping a wrapper adds no further layer.
		if (extractor instanceof Predicate) {
			return (Predicate<T,C>) extractor;
		}
		return new Predicate<T,C>() {

			@Override
			public Boolean extract(C context, Map<C, Map<Extractor<T, ? super Boolean, C>, ? super Boolean>> cache, T... obj) {
				return extractor.extract(context, cache, obj);
			}

			@Override
			public boolean isContextDependent() {
				return extractor.isContextDependent();
			}

			@Override
			public Set<Integer> parameterIndices() {
				return extractor.parameterIndices();
			}

			@Override
			public double getCost() {
				return extractor.getCost();
			}

			@Override
			public ComparisonResult compareTo(Extractor<T, Boolean, C> other) {
				// Comparison is delegated too, so the wrapper compares as the wrapped extractor
				// does.
				return extractor.compareTo(other);
			}
		};
	}

}
