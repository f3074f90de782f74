/*
 * An HbatisException that also keeps an integer code, set once in the constructor and read through
 * getCode.
 */
package cn.bravelix.hbatis.exception;

/**
 * 事务执行失败
 */
public class TransactionException extends HbatisException implements ErrorCodeRecordable {

	private static final long serialVersionUID = 1L;

	private final int code;

	public TransactionException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
