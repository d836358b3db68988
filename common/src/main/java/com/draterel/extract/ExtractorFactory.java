package com.draterel.extract;

/**
 * Builds extractors and predicates from code in a language. A factory returns null for a
 * language it does not know.
 */
public interface ExtractorFactory {

	<T,V,C> Extractor<T, V, C> createExtractor(
			String language, String code,
			String[] parameterNames,
			Class<T>[] parameterTypes,
			Class<V> valueType,
			Class<C> contextType,
			ClassLoader classLoader);

	<T, C> Predicate<T, C> createPredicate(
			String language,
			String code,
			String[] parameterNames,
			Class<T>[] parameterTypes,
			Class<C> contextType,
			ClassLoader classLoader);

}
