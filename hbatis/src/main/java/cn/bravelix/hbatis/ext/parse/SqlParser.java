/*
 * Static entry points that bind a parameter map to a TokenHandler and run GenericTokenParser with
 * formatting on. The result is the ? SQL and its values.
 */
package cn.bravelix.hbatis.ext.parse;

import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

/**
 * 解析sql模板, 得到Tuple(带?的sql, Object[]参数)
 */
public final class SqlParser {

    private SqlParser() {
    }

    public static Tuple parseSql(ClasspathSqlResource sqlResource, Map<String, Object> params) {
        return parseSql(sqlResource.getSqlResource(), params, null);
    }

    /**
     * @param handler 为null时使用TokenHandler.create()
     */
    public static Tuple parseSql(String sql, Map<String, Object> params, TokenHandler handler) {
        TokenHandler th = handler == null ? TokenHandler.create() : handler;
        // This sets the map on the handler itself, so a handler passed in by the caller keeps this
        // map after the call returns.
        th.setParameterMap(params);
        return new GenericTokenParser(th).parse(sql);
    }
}
