/*
 * A ClientException subtype, so callers can catch a wrong CA password apart from other client
 * errors.
 */
package cn.com.garsator.utils;

/**
 * CA口令错误
 */
public class PasswordErrorException extends ClientException {

	private static final long serialVersionUID = 1L;

	public PasswordErrorException(String message) {
		super(message);
	}
}
