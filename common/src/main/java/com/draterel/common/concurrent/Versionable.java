package com.draterel.common.concurrent;

public interface Versionable<T> {

	/**
	 * Returns a copy that can change independently of this one.
	 */
	T createVersion();

}
