/*
 * Checked exception type whose four constructors only pass a message and/or cause through to
 * Exception.
 */
package cn.com.sh.ctrl;

public class secKitException extends Exception {

	public secKitException() {
	}

	public secKitException(String message, Throwable cause) {
		super(message, cause);
	}

	public secKitException(String message) {
		super(message);
	}

	public secKitException(Throwable cause) {
		super(cause);
	}

}
