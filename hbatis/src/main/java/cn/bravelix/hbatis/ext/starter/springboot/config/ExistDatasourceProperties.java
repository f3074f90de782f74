/*
 * Pairs an exist flag, false by default, with a dbtype string that stays null until set; neither
 * setter checks its input.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class ExistDatasourceProperties {
    private boolean exist = false;
    private String dbtype;

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }
}
