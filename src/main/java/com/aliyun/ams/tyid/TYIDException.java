/*
 * Checked exception raised by the TYID code, carrying a message or a wrapped cause.
 */
package com.aliyun.ams.tyid;

public class TYIDException extends Exception {

	public TYIDException() {
		super();
	}

	public TYIDException(String message) {
		super(message);
	}

	public TYIDException(Throwable cause) {
		super(cause);
	}
}
