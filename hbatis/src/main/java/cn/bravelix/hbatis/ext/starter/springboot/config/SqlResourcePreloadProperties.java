/*
 * Holds one sqlpath string, null until set and stored without any check.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class SqlResourcePreloadProperties {
    private String sqlpath;

    public String getSqlpath() {
        return sqlpath;
    }

    public void setSqlpath(String sqlpath) {
        this.sqlpath = sqlpath;
    }
}
