/*
 * Builds a pooled DataSource from a config map and wraps it together with its database type. The
 * pooltype key selects the creator and defaults to Druid when it is missing or blank. The dbtype
 * key defaults to the MySQL value.
 */
package cn.bravelix.hbatis.ext.starter.pool;

import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.kit.StrKit;

import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

/**
 * 根据配置创建数据源: pooltype 为 PoolType 的名称, 默认 Druid
 */
public class DataSourceWrapperFactory {

    public static DataSourceWrapper buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
        Object poolTypeName = dsMap.get("pooltype");
        // A non-blank name is resolved by PoolType.getPoolType. Any result other than the three
        // pool types handled below throws an exception that quotes the raw name.
        PoolType poolType = poolTypeName == null || StrKit.isBlank(poolTypeName.toString()) ? PoolType.Druid
                : PoolType.getPoolType(poolTypeName.toString());
        DataSourceCreator<?> creator;
        if (poolType == PoolType.Druid) {
            creator = new DruidDataSourceCreator();
        } else if (poolType == PoolType.TomcatJdbc) {
            creator = new TomcatJdbcDataSourceCreator();
        } else if (poolType == PoolType.BoneCP) {
            creator = new BoneCPDataSourceCreator();
        } else {
            throw new HbatisException("不支持的连接池类型:" + poolTypeName);
        }
        // This changes the caller's dsMap: extConfig is stored under "config" before create runs,
        // so the creator can read it.
        dsMap.put("config", extConfig);
        DataSource ds = creator.create(dsMap);
        String dbType = Optional.ofNullable(dsMap.get("dbtype")).orElse(DbType.MYSQL.getValue()).toString();
        return DataSourceWrapper.create(ds, DbType.getDbType(dbType));
    }
}
