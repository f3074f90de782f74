/*
 * Three kinds of statement a Resource annotation can declare.
 */
package cn.bravelix.hbatis.ext.starter.springboot.annotation;

public enum ResourceType {
	QUERY, UPDATE, EXECUTE
}
