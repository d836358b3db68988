/*
 * One shared, stateless predicate built on the constant Boolean.FALSE; its single raw instance
 * serves every type pairing.
 */
package com.draterel.extract;

public final class False<T,C> extends Constant<T,Boolean,C> implements Predicate<T,C> {
	@SuppressWarnings("rawtypes")
	private static final False INSTANCE = new False();

	private False() {
		super(Boolean.FALSE);
	}

	@SuppressWarnings("unchecked")
	public static <T,C> Predicate<T,C> getInstance() {
		return INSTANCE;
	}

}
