/*
 * Creates a tomcat-jdbc data source by filling a PoolProperties with driver, URL and credentials
 * and wrapping it. dbType is ignored, and extended settings are later applied by reflection on the
 * returned DataSource's class.
 */
package cn.bravelix.hbatis.ext.starter.pool;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * tomcat-jdbc 数据源创建类
 * 
 *
 */
public class TomcatJdbcDataSourceCreator extends AbstractDataSourceCreator<DataSource> {

    @Override
    DataSource createBaseDataSource(String driver, String url, String username, String password, String dbType) {
        PoolProperties p = new PoolProperties();
        p.setDriverClassName(driver);
        p.setUrl(url);
        p.setUsername(username);
        p.setPassword(password);
        
        return new DataSource(p);
    }
}
