/*
 * Declares one call that returns a DataSource for a given PoolType.
 */
package cn.bravelix.hbatis.ext.starter.pool;

import javax.sql.DataSource;

/**
 * 数据源选择类接口声明
 * 
 *
 */
public interface DataSourceSelector {

    DataSource select(PoolType poolType);
}
