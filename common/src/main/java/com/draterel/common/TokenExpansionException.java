package com.draterel.common;

/**
 * Carries a checked exception, such as the ScriptException of a token, out of the expander.
 */
public class TokenExpansionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TokenExpansionException(Throwable cause) {
		super(cause);
	}

}
