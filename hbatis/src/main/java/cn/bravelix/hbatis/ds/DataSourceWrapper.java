/*
 * Pairs a DataSource with its DbType. Instances come only from create, and getDialect asks the
 * type for its dialect on each call instead of storing it.
 */
package cn.bravelix.hbatis.ds;

import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.db.dialect.Dialect;

import javax.sql.DataSource;

/**
 * A data source with its database type.
 */
public class DataSourceWrapper {

	private final DataSource dataSource;
	private final DbType dbType;

	private DataSourceWrapper(DataSource dataSource, DbType dbType) {
		this.dataSource = dataSource;
		this.dbType = dbType;
	}

	public static DataSourceWrapper create(DataSource dataSource, DbType dbType) {
		return new DataSourceWrapper(dataSource, dbType);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Dialect getDialect() {
		return dbType.getDialect();
	}
}
