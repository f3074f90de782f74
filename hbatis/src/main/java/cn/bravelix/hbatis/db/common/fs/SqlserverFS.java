/*
 * Specializes FS for SQL Server by supplying square brackets as the opening and closing name
 * escape.
 */
package cn.bravelix.hbatis.db.common.fs;

import cn.bravelix.hbatis.db.common.FS;

/**
 * Sqlserver FS, escapes names with square brackets
 */
public class SqlserverFS<T> extends FS<T> {
    public static <T> SqlserverFS<T> of(Class<T> modelClass) {
        return new SqlserverFS<T>().init(modelClass);
    }

    @Override
    public SqlserverFS<T> init(Class<T> modelClass) {
        super.init(modelClass);
        return this;
    }

    @Override
    protected String[] getEscape() {
        // Element 0 is the opening mark and element 1 the closing mark; each call builds a new
        // array.
        return new String[]{"[", "]"};
    }
}
