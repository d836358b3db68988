package com.draterel.extract;

/**
 * How two extractors compare.
 */
public enum ComparisonResult {
	/**
	 * The extractors compute the same value, with no mapping of parameters.
	 */
	EQUAL_NM,
	/**
	 * The extractors are not known to compute the same value.
	 */
	NOT_EQUAL_NM;

	/**
	 * True where the map moves no parameter: map[i] is i for every i.
	 */
	public static boolean isOneToOneMapping(int[] map) {
		for (int i=0; i<map.length; ++i) {
			if (map[i]!=i) {
				return false;
			}
		}
		return true;
	}
}
