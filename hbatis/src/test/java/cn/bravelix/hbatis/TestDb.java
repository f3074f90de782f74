package cn.bravelix.hbatis;

import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import org.h2.jdbcx.JdbcDataSource;

import javax.sql.DataSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H2 (MySQL mode) data sources registered the way a starter does it.
 */
public final class TestDb {

	private TestDb() {
	}

	public static DataSource dataSource(String dbName) {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:" + dbName + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		ds.setPassword("");
		return ds;
	}

	/**
	 * A DataSourcePlugin (dbtype mysql) under the name (null = default), then the extra plugins,
	 * started; stop() the returned starter when done.
	 */
	public static PluginStarter register(String jdbcResourceName, String dbName, IPlugin... more) {
		DataSourcePlugin dsp = new DataSourcePlugin();
		dsp.setDataSource(dataSource(dbName));
		dsp.setDbType("mysql");
		dsp.setJdbcResourceName(jdbcResourceName);
		List<IPlugin> plugins = new ArrayList<>();
		plugins.add(dsp);
		plugins.addAll(Arrays.asList(more));
		PluginStarter starter = new PluginStarter(plugins);
		starter.start();
		return starter;
	}
}
