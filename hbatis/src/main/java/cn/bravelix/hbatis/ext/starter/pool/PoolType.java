/*
 * Lists the supported connection pools, each tied to the fully qualified class name of its
 * DataSource implementation, kept as text so the enum itself references none of those classes.
 */
package cn.bravelix.hbatis.ext.starter.pool;

/**
 * 连接池类型枚举
 */
public enum PoolType {

    Druid("com.alibaba.druid.pool.DruidDataSource"),
    TomcatJdbc("org.apache.tomcat.jdbc.pool.DataSource"),
    BoneCP("com.jolbox.bonecp.BoneCPDataSource"),
    C3P0("com.mchange.v2.c3p0.ComboPooledDataSource"),
    Dbcp2("org.apache.commons.dbcp2.BasicDataSource"),
    Dbcp("org.apache.commons.dbcp.BasicDataSource"),
    Hikari("com.zaxxer.hikari.HikariDataSource");

    private String className;

    private PoolType(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 根据连接池类型名称获取对应的枚举值
     * 
     * @param poolTypeName 连接池类型名称
     */
    public static PoolType getPoolType(String poolTypeName) {
        // Matches the exact, case-sensitive constant name, so "Druid" finds Druid while "druid",
        // null or an unknown name returns null.
        for (PoolType item : values()) {
            if (item.name().equals(poolTypeName)) {
                return item;
            }
        }
        return null;
    }

}
