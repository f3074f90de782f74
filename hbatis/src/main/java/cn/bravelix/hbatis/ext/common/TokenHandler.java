/*
 * Callback that maps token content to a value and tests a condition string.
 */
package cn.bravelix.hbatis.ext.common;

public interface TokenHandler {
	public Object hand(String content);
	public boolean condition(String condition);
}
