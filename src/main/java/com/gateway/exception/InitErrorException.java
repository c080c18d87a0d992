/*
 * Checked exception for a failure during initialisation, carrying a message and the underlying
 * cause.
 */
package com.gateway.exception;

public class InitErrorException extends Exception {

	public InitErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
