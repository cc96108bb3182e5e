/*
 * Unchecked exception whose message is an error key, optionally wrapping a cause.
 */
package com.kt.speed.error;

public class MyInternalException extends RuntimeException {
	private static final long serialVersionUID = -4656592687709553828L;

	public MyInternalException(String errorKey) {
		super(errorKey);
	}
	
	public MyInternalException(String errorKey, Throwable e) {
		super(errorKey, e);
	}
}
