/*
 * Creates a Druid data source from URL, driver class, credentials and dbType. It is the only
 * creator here that passes dbType on, and further settings come from the inherited reflection
 * step.
 */
package cn.bravelix.hbatis.ext.starter.pool;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * Druid数据源创建类
 * 
 *
 */
public class DruidDataSourceCreator extends AbstractDataSourceCreator<DruidDataSource> {

    @Override
    DruidDataSource createBaseDataSource(String driver, String url, String username, String password, String dbType) {
        DruidDataSource cds = new DruidDataSource();
        cds.setUrl(url);
        cds.setDriverClassName(driver);
        cds.setUsername(username);
        cds.setPassword(password);
        cds.setDbType(dbType);
        return cds;
    }
}
