/*
 * Plugin that pairs a DataSource with its database type and registers it in JdbcResourceManager
 * under jdbcResourceName on start. On stop it removes that entry and closes the data source when
 * it can. The setters must run before start, and a wrapper supplied directly takes precedence over
 * dataSource and dbType.
 */
package cn.bravelix.hbatis.plugin.datasource;

import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

import org.apache.tomcat.jdbc.pool.DataSourceProxy;

import javax.sql.DataSource;

/**
 * Registers a data source in JdbcResourceManager; without a name it is the default one.
 */
public class DataSourcePlugin implements IPlugin {

	private DataSource dataSource;
	private String dbType;
	private DataSourceWrapper dataSourceWrapper;
	private String jdbcResourceName;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public void setDataSourceWrapper(DataSourceWrapper dataSourceWrapper) {
		this.dataSourceWrapper = dataSourceWrapper;
	}

	public void setJdbcResourceName(String jdbcResourceName) {
		this.jdbcResourceName = jdbcResourceName;
	}

	@Override
	public boolean start(Object... objects) {
		if (dataSourceWrapper == null) {
			// This runs only when no wrapper was supplied; dbType is resolved through
			// DbType.getDbType.
			dataSourceWrapper = DataSourceWrapper.create(dataSource, DbType.getDbType(dbType));
		}
		JdbcResourceManager.get().add(jdbcResourceName, dataSourceWrapper);
		return true;
	}

	@Override
	public boolean stop() {
		// Closing happens only if something was registered under this name. The tomcat-jdbc check
		// comes first, and close errors from other AutoCloseable sources are logged rather than
		// thrown.
		DataSourceWrapper wrapper = JdbcResourceManager.get().remove(jdbcResourceName);
		// the tomcat-jdbc pool has close() but is not AutoCloseable
		if (wrapper != null && wrapper.getDataSource() instanceof DataSourceProxy) {
			((DataSourceProxy) wrapper.getDataSource()).close();
		} else if (wrapper != null && wrapper.getDataSource() instanceof AutoCloseable) {
			try {
				((AutoCloseable) wrapper.getDataSource()).close();
			} catch (Exception e) {
				GLog.error("close data source error", e);
			}
		}
		return true;
	}
}
