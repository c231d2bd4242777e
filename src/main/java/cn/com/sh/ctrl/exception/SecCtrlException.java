/*
 * Checked exception type whose four constructors only pass a message and/or cause through to
 * Exception.
 */
package cn.com.sh.ctrl.exception;

public class SecCtrlException extends Exception {

	public SecCtrlException() {
	}

	public SecCtrlException(String message, Throwable cause) {
		super(message, cause);
	}

	public SecCtrlException(String message) {
		super(message);
	}

	public SecCtrlException(Throwable cause) {
		super(cause);
	}

}
