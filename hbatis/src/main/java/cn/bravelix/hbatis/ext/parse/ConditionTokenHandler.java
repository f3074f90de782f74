/*
 * Single-method contract: given a field name, answer true or false.
 */
package cn.bravelix.hbatis.ext.parse;

public interface ConditionTokenHandler {

    boolean condition(String field);
}
