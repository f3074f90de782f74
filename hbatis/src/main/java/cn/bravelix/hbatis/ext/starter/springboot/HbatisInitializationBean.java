/*
 * Reads hbatis settings from a Spring Environment, builds a default data source and any named
 * extra data sources, turns each enabled feature into a plugin, and starts them together. init is
 * the only entry point. It first fills the two data-source fields. Then a sequence of init steps
 * append plugins to the shared pluginList: one per data source, and at most one for each feature.
 * Finally the whole list is handed to a PluginStarter and started. A feature whose setting is
 * absent or blank adds nothing.
 */
package cn.bravelix.hbatis.ext.starter.springboot;

import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.ext.mirage.plugin.SqlResourcePreloadPlugin;
import cn.bravelix.hbatis.ext.starter.pool.DataSourceWrapperFactory;
import cn.bravelix.hbatis.kit.ClassUtil;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.cache.GuavaCachePlugin;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import cn.bravelix.hbatis.plugin.model.ModelPreloadPlugin;
import cn.bravelix.hbatis.plugin.proxy.ProxyPlugin;
import cn.bravelix.hbatis.plugin.statement.StatementHandlerPlugin;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.env.Environment;

class HbatisInitializationBean {
    /**
     * Set by initDefaultDataSource and read by initDataSourcePlugin, so it must be filled before
     * that step runs.
     */
    private DataSourceWrapper defaultDataSource;
    /**
     * Keyed by the names listed in hbatis.datasource.multi.names; a name repeated in that list
     * replaces the earlier wrapper, leaving a single entry.
     */
    private Map<String, DataSourceWrapper> multiDataSources = new HashMap<>();

    /**
     * Grows in the order the init steps run; this same list object is what PluginStarter receives.
     */
    private List<IPlugin> pluginList = new ArrayList<>();

    private DataSourceWrapper buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
        return DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
    }

    /**
     * The two data-source steps must come first because initDataSourcePlugin only copies what they
     * stored in the fields. Exceptions from building a data source or parsing the transaction
     * level leave init before any plugin is started, since start is only called at the end.
     */
    public PluginStarter init(Environment env) {
        initDefaultDataSource(env);
        initMultiDataSources(env);

        initDataSourcePlugin(env);

        initModelPreLoadPlugin(env);

        initSqlResourcePreloadPlugin(env);

        initStatementHandlerPlugin(env);

        initTransactionPlugin(env);
        initProxyPlugin(env);

        // 初始化缓存插件
        initCachePlugin(env);

        return initPluginStarter();
    }

    private void initCachePlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.cache.");
        // Only an explicit true under hbatis.plugin.cache.inited turns the cache on; a missing key
        // falls back to false.
        boolean useCache = propertyResolver.getProperty("inited", Boolean.class, false);

        if (!useCache) {
            return;
        }
        // 判断依赖库有没有加载
        boolean isClassExist = ClassUtil.isClassExist("com.google.common.cache.CacheBuilder");

        // Without Guava on the classpath the error is logged and no cache plugin is added, but
        // init still goes on to start the other plugins.
        if (!isClassExist) {
            GLog.error("guava依赖库没有加载，缓存插件无法初始化");
            return;
        }

        pluginList.add(new GuavaCachePlugin());
    }

    /**
     * The starter gets the full list built so far, and start has already been called on it when it
     * is returned.
     */
    private PluginStarter initPluginStarter() {
        PluginStarter pluginStarter = new PluginStarter(pluginList);
        pluginStarter.start();
        return pluginStarter;
    }

    /**
     * Builds one ProxyPlugin that wraps the plugin classes listed, comma-separated, under
     * hbatis.plugin.proxy.class.
     */
    private void initProxyPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.proxy.");
        String clzList = propertyResolver.getProperty("class");

        if (StrKit.isBlank(clzList)) {
            return;
        }

        ProxyPlugin plugin = new ProxyPlugin();
        String[] clzArray = clzList.split(",");
        // Example: "a.B, ,c.D" yields a.B and c.D after trimming, and the blank middle entry is
        // skipped. If every entry is blank, an empty ProxyPlugin is still added.
        for (String clz: clzArray) {
            if (StrKit.isNotBlank(clz)) {
                IPlugin item = null;
                try {
                    // Each class needs an accessible no-arg constructor. Load or construction
                    // failures are logged and that class is left out, but a class that is not an
                    // IPlugin throws ClassCastException, which is not caught here.
                    item = (IPlugin)Class.forName(clz.trim()).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    GLog.error("初始化插件失败, clz: " + clz, e);
                }
                if (item != null) {
                    plugin.addPlugin(item);
                }
            }
        }

        pluginList.add(plugin);
    }

    /**
     * The default plugin is created without setJdbcResourceName, while each extra one is named
     * after its key. HashMap iteration means the extra plugins are added in no fixed order.
     */
    private void initDataSourcePlugin(Environment env) {
        // 初始化默认数据源
        DataSourcePlugin p = new DataSourcePlugin();
        p.setDataSourceWrapper(defaultDataSource);
        pluginList.add(p);

        // 初始化多数据源
        Set<Map.Entry<String, DataSourceWrapper>> kvSets = multiDataSources.entrySet();
        for (Map.Entry<String, DataSourceWrapper> kv : kvSets) {
            DataSourcePlugin ptmp = new DataSourcePlugin();
            // The key is the prefix from the names list, used exactly as written there.
            ptmp.setJdbcResourceName(kv.getKey());
            ptmp.setDataSourceWrapper(kv.getValue());
            pluginList.add(ptmp);
        }
    }

    private void initModelPreLoadPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.modelpreload.");
        String inited = propertyResolver.getProperty("inited");

        // Any casing of true enables preloading; any other value or a missing key skips it.
        if (!"true".equalsIgnoreCase(inited)) {
            return;
        }

        GLog.debug("ModelPreloadPlugin inited.");
        ModelPreloadPlugin mp = new ModelPreloadPlugin();
        // acmStrategy配置
        String acmStrategy = propertyResolver.getProperty("acmStrategy");
        if (StrKit.isNotBlank(acmStrategy)) {
            mp.setAcmStrategyClass(acmStrategy);
        }
        // scanPackageList 配置
        String scanPackageList = propertyResolver.getProperty("scanPackageList");
        if (StrKit.isNotBlank(scanPackageList)) {
            GLog.debug("ModelPreloadPlugin scanPackageList:{}", scanPackageList);
            // Entries are not trimmed, so "a.b, c.d" passes " c.d" with its leading space.
            String[] pkgArray = scanPackageList.split(",");
            mp.setScanPackageList(Arrays.asList(pkgArray));
        }
        pluginList.add(mp);
    }

    private void initSqlResourcePreloadPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.mirage.");
        String path = propertyResolver.getProperty("sqlpath");

        if (StrKit.isBlank(path)) {
            return;
        }

        GLog.debug("SqlResourcePreloadPlugin inited.");
        // Example: sqlpath "sql/a,sql/b" gives a two-element path list; entries are not trimmed.
        String[] pathArray = path.split(",");
        List<String> pathList = Arrays.asList(pathArray);
        SqlResourcePreloadPlugin plugin = new SqlResourcePreloadPlugin(pathList);
        pluginList.add(plugin);
    }

    private void initStatementHandlerPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.statement.");
        String statementHandlerClass = propertyResolver.getProperty("clazz");

        if (StrKit.isBlank(statementHandlerClass)) {
            return;
        }

        GLog.debug("StatementHandlerPlugin inited.");
        StatementHandlerPlugin shp = new StatementHandlerPlugin();
        // The value is passed on as a class name string; it is not loaded or checked here.
        shp.setStatementHandlerClass(statementHandlerClass);
        pluginList.add(shp);

    }

    private void initTransactionPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.transaction.");
        String level = propertyResolver.getProperty("level");

        if (StrKit.isBlank(level)) {
            return;
        }

        GLog.debug("TransactionIsolationPlugin inited.");

        // A non-numeric level throws NumberFormatException out of init, so no plugin is started.
        int levelInt = Integer.parseInt(level);
        TransactionIsolationPlugin plugin = new TransactionIsolationPlugin(levelInt);
        pluginList.add(plugin);

    }

    private void initDefaultDataSource(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.default.");
        Map<String, Object> dsMap = new HashMap<>();
        // Missing keys are stored as null values rather than left out, so the factory always sees
        // these five keys.
        dsMap.put("url", propertyResolver.getProperty("url"));
        dsMap.put("driver", propertyResolver.getProperty("driver"));
        dsMap.put("username", propertyResolver.getProperty("username"));
        dsMap.put("password", propertyResolver.getProperty("password"));

        dsMap.put("dbtype", propertyResolver.getProperty("dbtype"));

        // 其他配置信息
        Map<String, Object> extConfig = propertyResolver.getSubProperties("config.");

        // Everything under hbatis.datasource.default.config. goes to the factory as extConfig next
        // to the five core keys.
        defaultDataSource = buildDataSource(dsMap, extConfig);
    }


    private void initMultiDataSources(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.multi.");

        // 获取新建的数据源前缀
        String dsPrefixs = propertyResolver.getProperty("names");
        // Only a null or empty value skips this; a whitespace-only value still runs the loop.
        if (dsPrefixs == null || "".equals(dsPrefixs)) {
            return;
        }
        Map<String, Object> dsMap;
        Map<String, Object> extConfig;
        // Example: names "db1,db2" reads settings from hbatis.datasource.multi.db1. and extras
        // from hbatis.datasource.multi.db1.config., then the same for db2. Names are not trimmed,
        // so a space becomes part of the prefix and the map key.
        for (String dsPrefix : dsPrefixs.split(",")) {
            dsMap = propertyResolver.getSubProperties(dsPrefix + ".");

            extConfig = propertyResolver.getSubProperties(dsPrefix + ".config.");
            DataSourceWrapper ds = buildDataSource(dsMap, extConfig);
            multiDataSources.put(dsPrefix, ds);
        }
    }

}
