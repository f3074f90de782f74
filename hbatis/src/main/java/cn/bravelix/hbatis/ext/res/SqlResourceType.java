/*
 * Kinds of SQL resource; CLASSPATH is the only kind defined.
 */
package cn.bravelix.hbatis.ext.res;

/**
 * sql资源的类型
 */
public enum SqlResourceType {
	CLASSPATH
}
