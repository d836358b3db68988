/*
 * One shared, stateless predicate built on the constant Boolean.TRUE; its single raw instance
 * serves every type pairing.
 */
package com.draterel.extract;

public final class True<T,C> extends Constant<T,Boolean,C> implements Predicate<T,C> {
	@SuppressWarnings("rawtypes")
	private static final True INSTANCE = new True();

	private True() {
		super(Boolean.TRUE);
	}

	@SuppressWarnings("unchecked")
	public static <T,C> Predicate<T,C> getInstance() {
		return INSTANCE;
	}

}
