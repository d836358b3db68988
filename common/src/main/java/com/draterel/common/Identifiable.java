package com.draterel.common;

/**
 * An object whose identity is a value of type I.
 */
public interface Identifiable<I> {

	I getIdentity();

}
