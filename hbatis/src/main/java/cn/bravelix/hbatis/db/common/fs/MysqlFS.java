/*
 * Specializes FS for MySQL by supplying backtick quotes as the opening and closing name escape.
 */
package cn.bravelix.hbatis.db.common.fs;

import cn.bravelix.hbatis.db.common.FS;

/**
 * Mysql FS, escapes names with backticks
 */
public class MysqlFS<T> extends FS<T> {

    public static <T> MysqlFS<T> of(Class<T> modelClass) {
        return new MysqlFS<T>().init(modelClass);
    }

    /**
     * Overridden only to narrow the return type, so of() can hand back a MysqlFS after super.init
     * runs.
     */
    @Override
    public MysqlFS<T> init(Class<T> modelClass) {
        super.init(modelClass);
        return this;
    }

    @Override
    protected String[] getEscape() {
        return new String[] {"`", "`"};
    }
}
