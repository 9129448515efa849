/*
 * Unchecked error that carries an error code; when built from a code, that code is also the
 * exception message.
 */
package com.evvirio.core.generic.exceptions.application;

public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errCode;

	public BusinessException(String errCode) {
		super(errCode);
		this.errCode = errCode;
	}

	public BusinessException(Throwable cause) {
		super(cause);
		// The code copies the message Throwable derives from the cause, which is the cause's
		// toString, or null for a null cause.
		this.errCode = getMessage();
	}

	public String getErrCode() {
		return errCode;
	}
}
