/*
 * Unchecked base exception for hbatis; its constructors only pass a message and cause to
 * RuntimeException.
 */
package cn.bravelix.hbatis.exception;

/**
 * hbatis运行时异常
 */
public class HbatisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HbatisException(String message) {
		super(message);
	}

	public HbatisException(Throwable cause) {
		super(cause);
	}

	public HbatisException(String message, Throwable cause) {
		super(message, cause);
	}
}
