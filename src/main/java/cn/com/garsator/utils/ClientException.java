/*
 * Unchecked, so service methods can throw it without declaring it; the two-argument form keeps the
 * underlying error as the cause.
 */
package cn.com.garsator.utils;

/**
 * 客户端业务异常，message为提示给用户的信息
 */
public class ClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
