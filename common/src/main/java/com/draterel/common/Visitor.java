package com.draterel.common;

public interface Visitor<T> {

	/**
	 * Returns true to go on into the target's parents.
	 */
	boolean visit(T target);

}
