/*
 * Single-method contract mapping a field name to an Object value.
 */
package cn.bravelix.hbatis.ext.parse;

public interface ValueTokenHandler {

    Object handle(String field);
}
