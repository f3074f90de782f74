/*
 * Lets an exception carry a numeric error code, as TransactionException does.
 */
package cn.bravelix.hbatis.exception;

/**
 * 带错误码的异常
 */
public interface ErrorCodeRecordable {

	int getCode();
}
