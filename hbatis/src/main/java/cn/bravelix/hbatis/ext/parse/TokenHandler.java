/*
 * Combines value and condition handling with a parameter-map setter; create() returns a new
 * SqlTokenHandler.
 */
package cn.bravelix.hbatis.ext.parse;

import java.util.Map;

public interface TokenHandler extends ValueTokenHandler, ConditionTokenHandler {

    void setParameterMap(Map<String, Object> parameterMap);

    static TokenHandler create() {
        return new SqlTokenHandler();
    }
}
