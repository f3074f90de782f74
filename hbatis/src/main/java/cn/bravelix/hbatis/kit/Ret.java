/*
 * Result holder built only through the static factories. success() gives code 200 with no error,
 * while error() gives 500 or a code chosen by the caller, plus a message and cause. Only data and
 * nestedTransaction change after construction.
 */
package cn.bravelix.hbatis.kit;

/**
 * 执行结果: 成功标识, 数据, 错误码, 错误信息及原因
 */
public class Ret {

	private static final int SUCCESS_CODE = 200;
	public static final int ERROR_CODE = 500;

	private boolean success;
	private int code;
	private String error;
	private Throwable cause;
	private Object data;
	private boolean nestedTransaction;

	private Ret(boolean success, int code, String error, Throwable cause) {
		this.success = success;
		this.code = code;
		this.error = error;
		this.cause = cause;
	}

	public static Ret success() {
		return new Ret(true, SUCCESS_CODE, null, null);
	}

	public static Ret error(String error) {
		return new Ret(false, ERROR_CODE, error, null);
	}

	/**
	 * The code is stored as given and may even be 200, so test isSuccess rather than the code.
	 */
	public static Ret error(int code, String error, Throwable cause) {
		return new Ret(false, code, error, cause);
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getError() {
		return error;
	}

	public Throwable getCause() {
		return cause;
	}

	/**
	 * true when this Ret came from a transaction that joined an outer one; its data is the inner Ret
	 */
	public boolean isNestedTransaction() {
		return nestedTransaction;
	}

	public void setNestedTransaction(boolean nestedTransaction) {
		this.nestedTransaction = nestedTransaction;
	}
}
