/*
 * Resolves template tokens against a parameter map. handle returns the value for a name or OGNL
 * expression, and condition evaluates an OGNL expression as the test for #IF blocks.
 */
package cn.bravelix.hbatis.ext.parse;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.kit.StrKit;
import ognl.Ognl;
import ognl.OgnlException;

import java.util.Map;

/**
 * 从参数map中取值(OGNL表达式), 条件也用OGNL计算
 */
public class SqlTokenHandler implements TokenHandler {

    private Map<String, Object> parameterMap;

    @Override
    public void setParameterMap(Map<String, Object> parameterMap) {
        this.parameterMap = parameterMap;
    }

    @Override
    public Object handle(String field) {
        // A blank name or an unset map gives null rather than an error, so call setParameterMap
        // before parsing.
        if (StrKit.isBlank(field) || parameterMap == null) {
            return null;
        }
        // 参数名优先: OGNL 对 Map 的 size, keys, values, isEmpty 取的是 Map 自身的属性
        if (parameterMap.containsKey(field)) {
            return parameterMap.get(field);
        }
        try {
            // Any name that is not a plain key, such as user.name, is read through OGNL; an
            // expression OGNL cannot evaluate raises HbatisException.
            return Ognl.getValue(field, parameterMap);
        } catch (OgnlException e) {
            throw new HbatisException("illegal expression: " + field, e);
        }
    }

    /**
     * 非boolean结果或出错时为false
     */
    @Override
    public boolean condition(String field) {
        try {
            Object ret = Ognl.getValue(field, parameterMap);
            return ret instanceof Boolean && (Boolean) ret;
        } catch (Exception e) {
            return false;
        }
    }
}
