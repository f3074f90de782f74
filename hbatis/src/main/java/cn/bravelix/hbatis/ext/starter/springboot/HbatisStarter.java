/*
 * Reads hbatis.* settings from the Spring Environment when it is injected, builds a default data
 * source plus any named extra data sources, and assembles a plugin list according to which
 * property groups are present. It then starts every plugin through one PluginStarter and stops
 * them when the bean is destroyed. All setup runs inside setEnvironment and only when hbatis.init
 * is true. Otherwise the fields stay empty and destroy does nothing. The data sources must be
 * built before the plugins, because the data source plugins read the default and multi fields.
 */
package cn.bravelix.hbatis.ext.starter.springboot;

import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.ext.mirage.plugin.SqlResourcePreloadPlugin;
import cn.bravelix.hbatis.ext.starter.pool.DataSourceWrapperFactory;
import cn.bravelix.hbatis.ext.xmapper.plugin.XmapperPlugin;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import cn.bravelix.hbatis.plugin.ehcache.EhcachePlugin;
import cn.bravelix.hbatis.plugin.model.ModelPreloadPlugin;
import cn.bravelix.hbatis.plugin.proxy.ProxyPlugin;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class HbatisStarter implements EnvironmentAware, DisposableBean {

	private DataSourceWrapper defaultDataSource;
	/**
	 * Keyed by each name listed in hbatis.datasource.multi.names, exactly as written in that list.
	 */
	private Map<String, DataSourceWrapper> multiDataSources = new HashMap<String, DataSourceWrapper>();

	/**
	 * Filled by the init methods in the order setEnvironment calls them, and that order is the
	 * order handed to PluginStarter.
	 */
	private List<IPlugin> pluginList = new ArrayList<IPlugin>();

	/**
	 * Stays null unless setEnvironment ran with hbatis.init true, which is why destroy checks it.
	 */
	private PluginStarter pluginStarter;

	private DataSourceWrapper buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
		return DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
	}

	@Override
	public void setEnvironment(Environment env) {
		String initKey = "hbatis.init";
		// A missing property counts as false, so hbatis.init must be set explicitly for anything
		// to be built.
		boolean init = env.getProperty(initKey, Boolean.class, false);
		if (!init) {
			GLog.info("hbatis个性配置数据源没有被初始化，请确认hbatis.init=true。");
			return;
		}
		// Both data source steps must run first, since initDataSourcePlugin reads
		// defaultDataSource and multiDataSources.
		initDefaultDataSource(env);
		initMultiDataSources(env);

		// Data source plugins go into the list ahead of every other plugin.
		initDataSourcePlugin(env);
		initXmapperPlugin(env);
		initModelPreLoadPlugin(env);
		initEhcachePlugin(env);
		initSqlResourcePreloadPlugin(env);
		initTransactionPlugin(env);
		initProxyPlugin(env);

		initPluginStarter();

	}

	private void initPluginStarter() {
		// The starter receives the same list instance and starts it immediately, so no plugin can
		// be added after this point.
		pluginStarter = new PluginStarter(pluginList);
		pluginStarter.start();
	}

	private void initProxyPlugin(Environment env) {
		// Reads a comma-separated list of class names from hbatis.plugin.proxy.class. Each class
		// is created through its no-arg constructor, and any failure is logged and skipped. For
		// example, "a.B, ,c.D" skips the blank entry and trims the other two.
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.proxy.");
		String clzList = propertyResolver.getProperty("class");
		if (StrKit.isBlank(clzList)) {
			return;
		}
		ProxyPlugin plugin = new ProxyPlugin();
		String[] clzArray = clzList.split(",");
		for (String clz : clzArray) {
			if (StrKit.isNotBlank(clz)) {
				IPlugin item = null;
				try {
					item = (IPlugin) Class.forName(clz.trim()).newInstance();
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					GLog.error("初始化插件失败, clz: " + clz, e);
				}
				if (item != null) {
					plugin.addPlugin(item);
				}
			}
		}

		// Added even when every class failed to load, as long as the property was non-blank.
		pluginList.add(plugin);
	}

	private void initDataSourcePlugin(Environment env) {
		// The default source gets a plugin with no resource name. Each multi entry then gets its
		// own plugin named by its map key.
		DataSourcePlugin p = new DataSourcePlugin();
		p.setDataSourceWrapper(defaultDataSource);
		pluginList.add(p);
		Set<Map.Entry<String, DataSourceWrapper>> kvSets = multiDataSources.entrySet();
		for (Map.Entry<String, DataSourceWrapper> kv : kvSets) {
			DataSourcePlugin ptmp = new DataSourcePlugin();
			ptmp.setJdbcResourceName(kv.getKey());
			ptmp.setDataSourceWrapper(kv.getValue());
			pluginList.add(ptmp);
		}
	}

	private void initXmapperPlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.xmapper.");
		String inited = propertyResolver.getProperty("inited");
		// Only "true" in any letter case enables the plugin; a missing value or any other text
		// skips it.
		if (!"true".equalsIgnoreCase(inited)) {
			return;
		}
		GLog.debug("XmapperPlugin inited.");
		String resourcePath = propertyResolver.getProperty("resourcePath");
		// A missing or empty resourcePath falls back to "xmapper".
		if (resourcePath == null || "".equals(resourcePath)) {
			resourcePath = "xmapper";
		}
		GLog.debug("XmapperPlugin resourcePath:{}", resourcePath);
		XmapperPlugin xmapperPlugin = new XmapperPlugin(resourcePath);
		pluginList.add(xmapperPlugin);
	}

	private void initModelPreLoadPlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.modelpreload.");
		String inited = propertyResolver.getProperty("inited");
		if (!"true".equalsIgnoreCase(inited)) {
			return;
		}
		GLog.debug("ModelPreloadPlugin inited.");
		ModelPreloadPlugin mp = new ModelPreloadPlugin();
		String acmStrategy = propertyResolver.getProperty("acmStrategy");
		if (StrKit.isNotBlank(acmStrategy)) {
			mp.setAcmStrategyClass(acmStrategy);
		}

		String scanPackageList = propertyResolver.getProperty("scanPackageList");
		if (StrKit.isNotBlank(scanPackageList)) {
			GLog.debug("ModelPreloadPlugin scanPackageList:{}", scanPackageList);
			// Entries are not trimmed, so "a, b" yields the package names "a" and " b".
			String[] pkgArray = scanPackageList.split(",");
			mp.setScanPackageList(Arrays.asList(pkgArray));
		}

		pluginList.add(mp);
	}

	private void initEhcachePlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.ehcache.");
		String inited = propertyResolver.getProperty("inited");
		if (!"true".equalsIgnoreCase(inited)) {
			return;
		}
		GLog.debug("EhcachePlugin inited.");
		pluginList.add(new EhcachePlugin());
	}

	private void initSqlResourcePreloadPlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.mirage.");
		String path = propertyResolver.getProperty("sqlpath");
		if (StrKit.isBlank(path)) {
			return;
		}
		GLog.debug("SqlResourcePreloadPlugin inited.");
		// Paths are split on commas without trimming, so a space after a comma stays part of the
		// next path.
		String[] pathArray = path.split(",");
		List<String> pathList = Arrays.asList(pathArray);
		SqlResourcePreloadPlugin plugin = new SqlResourcePreloadPlugin(pathList);
		pluginList.add(plugin);
	}

	private void initTransactionPlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.transaction.");
		String level = propertyResolver.getProperty("level");
		if (StrKit.isBlank(level)) {
			return;
		}
		GLog.debug("TransactionIsolationPlugin inited.");
		// A non-numeric level throws NumberFormatException out of setEnvironment, so startup fails
		// instead of skipping the plugin.
		int levelInt = Integer.parseInt(level);
		TransactionIsolationPlugin plugin = new TransactionIsolationPlugin(levelInt);
		pluginList.add(plugin);
	}

	private void initDefaultDataSource(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.default.");

		Map<String, Object> dsMap = new HashMap<>();
		// Keys that are not set are still put into the map, with null values.
		dsMap.put("url", propertyResolver.getProperty("url"));
		dsMap.put("driver", propertyResolver.getProperty("driver"));
		dsMap.put("username", propertyResolver.getProperty("username"));
		dsMap.put("password", propertyResolver.getProperty("password"));
		dsMap.put("dbtype", propertyResolver.getProperty("dbtype"));
		Map<String, Object> extConfig = propertyResolver.getSubProperties("config.");

		this.defaultDataSource = buildDataSource(dsMap, extConfig);
	}

	private void initMultiDataSources(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.multi.");
		String dsPrefixs = propertyResolver.getProperty("names");
		if (dsPrefixs == null || "".equals(dsPrefixs)) {
			return;
		}
		// For names=ds1, properties under hbatis.datasource.multi.ds1. form dsMap, and those under
		// hbatis.datasource.multi.ds1.config. form extConfig. Names are not trimmed, and a
		// repeated name replaces the earlier entry in the map.
		for (String dsPrefix : dsPrefixs.split(",")) {
			Map<String, Object> dsMap = propertyResolver.getSubProperties(dsPrefix + ".");
			Map<String, Object> extConfig = propertyResolver.getSubProperties(dsPrefix + ".config.");
			DataSourceWrapper ds = buildDataSource(dsMap, extConfig);

			this.multiDataSources.put(dsPrefix, ds);
		}
	}

	@Override
	public void destroy() throws Exception {
		// Stops the plugins only if setEnvironment actually started them.
		if (pluginStarter != null) {
			pluginStarter.stop();
		}
	}

}
