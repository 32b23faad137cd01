/*
 * Checked base exception that carries an optional message and adds nothing to Exception.
 */
package com.syrotec.exceptions;

/**
 * Base CBG Exception
 *
 */
public class CBGException extends Exception {
	public CBGException() { super(); }
	public CBGException(String message) { super(message); }	
}
