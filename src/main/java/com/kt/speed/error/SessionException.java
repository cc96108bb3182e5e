/*
 * Unchecked exception offering no-argument, message, cause, and message-with-cause constructors.
 */
package com.kt.speed.error;

public class SessionException extends RuntimeException {
	private static final long serialVersionUID = 3412627361872382648L;
	
	public SessionException() {	}
	public SessionException(String s, Throwable t) { super(s, t); }
	public SessionException(String s) { super(s); }
	public SessionException(Throwable t) { super(t); }
}
