/*
 * Creates a BoneCP data source with the JDBC URL, driver class and credentials. The dbType
 * argument is not used, and extra pool settings come from the inherited reflection step.
 */
package cn.bravelix.hbatis.ext.starter.pool;

import com.jolbox.bonecp.BoneCPDataSource;

/**
 * BoneCP数据源创建类
 * 
 *
 */
public class BoneCPDataSourceCreator extends AbstractDataSourceCreator<BoneCPDataSource> {

    @Override
    BoneCPDataSource createBaseDataSource(String driver, String url, String username, String password, String dbType) {
        BoneCPDataSource cds = new BoneCPDataSource();
        cds.setJdbcUrl(url);
        cds.setDriverClass(driver);
        cds.setUsername(username);
        cds.setPassword(password);
        return cds;
    }
}
