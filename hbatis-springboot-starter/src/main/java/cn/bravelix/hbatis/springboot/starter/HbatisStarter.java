/*
 * Builds Druid connection pools from hbatis.datasource properties and gathers the hbatis plugins
 * switched on by hbatis.plugin properties. It then starts them all through one PluginStarter when
 * Spring injects the Environment, and stops them when the bean is destroyed. setEnvironment fixes
 * the order: the default pool first, then the named pools, then one DataSourcePlugin per pool,
 * then the optional plugins. The shared plugin list goes to the starter only after every init step
 * has added to it.
 */
package cn.bravelix.hbatis.springboot.starter;

import cn.bravelix.hbatis.common.starter.ValidateQuery;
import cn.bravelix.hbatis.ext.mirage.plugin.SqlResourcePreloadPlugin;
import cn.bravelix.hbatis.ext.starter.springboot.RelaxedPropertyResolver;
import cn.bravelix.hbatis.ext.xmapper.plugin.XmapperPlugin;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import cn.bravelix.hbatis.plugin.ehcache.EhcachePlugin;
import cn.bravelix.hbatis.plugin.model.ModelPreloadPlugin;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class HbatisStarter implements EnvironmentAware, DisposableBean {

	private DruidDataSource defaultDataSource;

	/**
	 * Keyed by each name listed in hbatis.datasource.multi.names; a repeated name overwrites the
	 * earlier pool.
	 */
	private Map<String, DruidDataSource> multiDataSources = new HashMap<String, DruidDataSource>();

	private List<IPlugin> pluginList = new ArrayList<IPlugin>();

	private PluginStarter pluginStarter;

	/**
	 * url, username, password, dbtype and the three size keys must all be present, because
	 * toString is called on them directly. Only driver may be missing or empty, which leaves the
	 * driver class null. The size key is spelled initalSize, so settings must use that spelling.
	 */
	private DruidDataSource buildDataSource(Map<String, Object> dsMap) {
		Object dcnObject = dsMap.get("driver");
		String driverClassName = null;
		if (dcnObject != null && !"".equals(dcnObject)) {
			driverClassName = dcnObject.toString();
		}

		String dbType = dsMap.get("dbtype").toString();
		
		DruidDataSource cds = new DruidDataSource();
		cds.setUrl(dsMap.get("url").toString());
		cds.setDriverClassName(driverClassName);
		cds.setUsername(dsMap.get("username").toString());
		cds.setPassword(dsMap.get("password").toString());
		cds.setInitialSize(Integer.valueOf(dsMap.get("initalSize").toString()));
		cds.setMinIdle(Integer.valueOf(dsMap.get("minIdle").toString()));
		cds.setMaxActive(Integer.valueOf(dsMap.get("maxActive").toString()));
		cds.setDbType(dbType);
		// Idle connections are checked with the validation query that ValidateQuery gives for this
		// database type.
		cds.setTestWhileIdle(true);
		cds.setValidationQuery(
				ValidateQuery.ME.getValidateQuery(dbType));
		return cds;
	}

	/**
	 * The data source plugins read defaultDataSource and multiDataSources, so both pool steps must
	 * run before initDataSourcePlugin. initPluginStarter must stay last, since it takes the list
	 * as built so far.
	 */
	@Override
	public void setEnvironment(Environment env) {

		initDefaultDataSource(env);

		initMultiDataSources(env);

		initDataSourcePlugin(env);

		initXmapperPlugin(env);

		initModelPreLoadPlugin(env);

		initEhcachePlugin(env);

		initSqlResourcePreloadPlugin(env);

		initPluginStarter();
	}

	private void initPluginStarter() {
		pluginStarter = new PluginStarter(pluginList);
		pluginStarter.start();
	}

	/**
	 * The default pool's plugin gets no jdbc resource name, while each named pool's plugin uses
	 * its name as the resource name.
	 */
	private void initDataSourcePlugin(Environment env) {
		DataSourcePlugin p = new DataSourcePlugin();
		p.setDataSource(defaultDataSource);
		p.setDbType(defaultDataSource.getDbType());
		pluginList.add(p);

		Set<Entry<String, DruidDataSource>> kvSets = multiDataSources.entrySet();
		for (Entry<String, DruidDataSource> kv : kvSets) {
			DataSourcePlugin ptmp = new DataSourcePlugin();
			ptmp.setDataSource(kv.getValue());
			ptmp.setJdbcResourceName(kv.getKey());
			ptmp.setDbType(kv.getValue().getDbType());
			pluginList.add(ptmp);
		}

	}

	/**
	 * Runs only when inited is "true" in any case; a missing or other value skips the plugin.
	 */
	private void initXmapperPlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.xmapper.");
		String inited = propertyResolver.getProperty("inited");
		if (!"true".equalsIgnoreCase(inited)) {
			return;
		}
		GLog.debug("XmapperPlugin inited.");
		String resourcePath = propertyResolver.getProperty("resourcePath");
		// An unset or empty resourcePath falls back to "xmapper".
		if (resourcePath == null || "".equals(resourcePath)) {
			resourcePath = "xmapper";
		}

		GLog.debug("XmapperPlugin resourcePath:{}", resourcePath);

		XmapperPlugin xmapperPlugin = new XmapperPlugin(resourcePath);

		pluginList.add(xmapperPlugin);
	}

	private void initModelPreLoadPlugin(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env,
				"hbatis.plugin.modelpreload.");
		String inited = propertyResolver.getProperty("inited");
		if (!"true".equalsIgnoreCase(inited)) {
			return;
		}
		GLog.debug("ModelPreloadPlugin inited.");
		
		String scanPackageList = propertyResolver.getProperty("scanPackageList");
		// When the plugin is enabled but lists no packages, nothing is added.
		if(scanPackageList==null||"".equals(scanPackageList))
			return ;
		
		GLog.debug("ModelPreloadPlugin scanPackageList:{}", scanPackageList);
		ModelPreloadPlugin mp=new ModelPreloadPlugin();
		// For example, "a.model,b.model" gives two packages; split does not trim, so spaces after
		// commas stay in the names.
		String[] pkgArray=scanPackageList.split(",");
		mp.setScanPackageList(Arrays.asList(pkgArray));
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
	
	private void initSqlResourcePreloadPlugin(Environment env){
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.mirage.");
		String path = propertyResolver.getProperty("sqlpath");
		// Unlike the other plugins, this one has no inited flag: a non-blank sqlpath alone turns
		// it on.
		if(StrKit.isBlank(path))
			return;
		GLog.debug("SqlResourcePreloadPlugin inited.");
		
		// Paths are comma-separated and are passed untrimmed.
		String[] pathArray=path.split(",");
		List<String> pathList= Arrays.asList(pathArray);
		SqlResourcePreloadPlugin plugin=new SqlResourcePreloadPlugin(pathList);
		
		pluginList.add(plugin);
	}

	private void initDefaultDataSource(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.default.");

		Map<String, Object> dsMap = new HashMap<String, Object>();
		dsMap.put("url", propertyResolver.getProperty("url"));
		dsMap.put("driver", propertyResolver.getProperty("driver"));
		dsMap.put("username", propertyResolver.getProperty("username"));
		dsMap.put("password", propertyResolver.getProperty("password"));
		// Pool sizes default to 2 initial, 1 minimum idle and 20 maximum active; url, credentials
		// and dbtype have no default.
		dsMap.put("initalSize", propertyResolver.getProperty("initalSize", "2"));
		dsMap.put("minIdle", propertyResolver.getProperty("minIdle", "1"));
		dsMap.put("maxActive", propertyResolver.getProperty("maxActive", "20"));
		dsMap.put("dbtype", propertyResolver.getProperty("dbtype"));

		defaultDataSource = buildDataSource(dsMap);

	}

	private void initMultiDataSources(Environment env) {
		RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.multi.");

		String dsPrefixs = propertyResolver.getProperty("names");
		// An unset or empty names value means no named pools are created.
		if (dsPrefixs == null || "".equals(dsPrefixs)) {
			return;
		}

		String[] dsArray = dsPrefixs.split(",");

		// For names "a,b", the settings are read under hbatis.datasource.multi.a. and
		// hbatis.datasource.multi.b. No defaults are applied here, so each group must supply every
		// key that buildDataSource requires.
		for (String dsPrefix : dsArray) {
			Map<String, Object> dsMap = propertyResolver.getSubProperties(dsPrefix + ".");

			DruidDataSource ds = buildDataSource(dsMap);

			multiDataSources.put(dsPrefix, ds);
		}

	}

	@Override
	public void destroy() throws Exception {
		// pluginStarter stays null if setEnvironment never reached its last step.
		if(pluginStarter!=null){
			pluginStarter.stop();
		}
	}
}
