/*
 * Unchecked exception for a failed measurement, with the usual message and cause constructors; the
 * meters shown throw MyInternalException instead.
 */
package com.kt.speed.measure;

public class MeasureFailException extends RuntimeException {

	private static final long serialVersionUID = 3597649458849073879L;

	public MeasureFailException() {
		super();
	}

	public MeasureFailException(String message, Throwable cause) {
		super(message, cause);
	}

	public MeasureFailException(String message) {
		super(message);
	}

	public MeasureFailException(Throwable cause) {
		super(cause);
	}
	
}
