/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.velderex.machine.exception;

public class SoapException extends Exception {
	public SoapException(Throwable e) {
		super(e);
	}
}
