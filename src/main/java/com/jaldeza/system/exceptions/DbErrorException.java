/*
 * Checked exception that keeps a message and its underlying cause.
 */
package com.jaldeza.system.exceptions;

public class DbErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
