/*
 * Marker type for extractors whose value is a Boolean; it adds no methods.
 */
package com.draterel.extract;

public interface Predicate<T,C> extends Extractor<T,Boolean,C> {

}
