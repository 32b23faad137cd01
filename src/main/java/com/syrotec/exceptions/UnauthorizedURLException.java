/*
 * Checked exception, separate from CBGException, that StandaloneApp.download throws when its URL
 * fails the scheme or host check.
 */
package com.syrotec.exceptions;

public class UnauthorizedURLException extends Exception {
	public UnauthorizedURLException() { super(); }
	public UnauthorizedURLException(String message) { super(message); }
}
