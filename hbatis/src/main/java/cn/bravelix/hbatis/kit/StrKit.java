/*
 * Null-tolerant string checks: isBlank trims, so "  " is blank but not empty, while isEmpty checks
 * only for null or length zero.
 */
package cn.bravelix.hbatis.kit;

/**
 * 字符串工具
 */
public final class StrKit {

	private StrKit() {
	}

	/**
	 * null, empty or whitespace only
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
