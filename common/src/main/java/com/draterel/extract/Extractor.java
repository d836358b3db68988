package com.draterel.extract;

import java.util.Map;
import java.util.Set;

/**
 * Computes a value from objects and a context.
 *
 * @param <T> type of the objects
 * @param <V> type of the value
 * @param <C> type of the context
 */
public interface Extractor<T,V,C> {

	/**
	 * Returns the value for the objects. Where a cache is given, a value already computed by this
	 * extractor under the context is returned, and a computed value is stored there.
	 */
	V extract(C context, Map<C, Map<Extractor<T, ? super V, C>, ? super V>> cache, T... obj);

	boolean isContextDependent();

	/**
	 * The positions of the objects that the value depends on.
	 */
	Set<Integer> parameterIndices();

	double getCost();

	ComparisonResult compareTo(Extractor<T,V,C> other);

}
