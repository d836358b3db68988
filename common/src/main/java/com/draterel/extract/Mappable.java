package com.draterel.extract;

public interface Mappable<T,V,C> {

	/**
	 * Returns an extractor that reads the object at position i from position map[i], or null
	 * where a position has no place in the map.
	 */
	Extractor<T,V,C> map(int[] map);

}
