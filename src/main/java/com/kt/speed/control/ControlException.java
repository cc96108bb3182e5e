/*
 * Unchecked exception that `ControlClient` throws for connection, socket and reply-format
 * failures, and for NOK replies.
 */
package com.kt.speed.control;

public class ControlException extends RuntimeException {
	private static final long serialVersionUID = 2548623453569021900L;
	
	public ControlException() {	}
	public ControlException(String s, Throwable t) { super(s, t); }
	public ControlException(String s) { super(s); }
	public ControlException(Throwable t) { super(t); }
}
