/*
 * Unchecked exception that is always built with both a message and a cause.
 */
package com.draterel.extract;

public class ExtractorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExtractorException(String message, Throwable cause) {
		super(message, cause);
	}

}
