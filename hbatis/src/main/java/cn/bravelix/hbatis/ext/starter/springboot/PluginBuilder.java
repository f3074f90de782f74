/*
 * Turns HbatisProperties, plus an optional application-supplied DataSource, into an ordered list
 * of hbatis plugins. The constructor validates the data source settings. Each init method then
 * reads one properties section, may append a plugin to the shared pluginList, and returns this so
 * calls can be chained. The list order is the order in which init methods are called, and build
 * hands back that same list.
 */
package cn.bravelix.hbatis.ext.starter.springboot;

import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.starter.pool.DataSourceWrapperFactory;
import cn.bravelix.hbatis.ext.starter.springboot.config.CacheProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.DatasourcePoolProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.DefaultDatasourceProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.ExistDatasourceProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.HbatisProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.ModelpreloadProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.MultiDatasourceProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.ProxyProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.SingleDatasourceProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.SqlResourcePreloadProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.StatementHandlerProperties;
import cn.bravelix.hbatis.ext.starter.springboot.config.TransactionProperties;
import cn.bravelix.hbatis.kit.ClassUtil;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.cache.GuavaCacheConfig;
import cn.bravelix.hbatis.plugin.cache.GuavaCachePlugin;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import cn.bravelix.hbatis.plugin.debug.DebugPlugin;
import cn.bravelix.hbatis.plugin.model.ModelPreloadPlugin;
import cn.bravelix.hbatis.plugin.optlock.OptimisticLockPlugin;
import cn.bravelix.hbatis.plugin.proxy.ProxyPlugin;
import cn.bravelix.hbatis.plugin.sqlres.SqlResourcePreloadPlugin;
import cn.bravelix.hbatis.plugin.statement.StatementHandlerPlugin;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

class PluginBuilder {

    /**
     * Shared by every init method and never cleared, so calling an init method twice adds a second
     * plugin.
     */
    private List<IPlugin> pluginList = new ArrayList<>();

    private HbatisProperties hbatisProperties;

    /**
     * Non-null only when the application supplies its own pool; initDataSourcePlugin then wraps it
     * instead of building one from defaultDatasource.
     */
    private DataSource dataSource;

    public PluginBuilder(HbatisProperties hbatisProperties, DataSource dataSource) {

        this.hbatisProperties = hbatisProperties;
        this.dataSource = dataSource;

        // Fails fast at construction. Properties are required, and when an existing data source is
        // declared, one must be passed in; a passed-in one needs existDatasource for its dbtype.
        this.check();
    }

    private void check() {
        if (hbatisProperties == null) {
            throw new HbatisException("hbatis配置文件为空");
        }

        ExistDatasourceProperties edp = hbatisProperties.getExistDatasourceProperties();
        // No existDatasource and no data source passes. existDatasource with exist false passes
        // whether or not a data source was given, and a given one is still wrapped by
        // initDataSourcePlugin, which branches on dataSource alone.
        if (edp != null) {
            if (edp.isExist() && dataSource == null) {
                throw new HbatisException("现有数据源为空值...");
            }
        } else if (dataSource != null) {
            throw new HbatisException("现有数据源未配置existDatasource...");
        }
    }

    public PluginBuilder initModelPreLoadPlugin() {

        ModelpreloadProperties modelpreloadProperties = hbatisProperties.getModelpreloadProperties();
        // Assumes the modelpreload section is present. When inited is false, no plugin is added
        // and the strategy and package settings are ignored.
        boolean inited = modelpreloadProperties.isInited();
        if (!inited) {
            return this;
        }
        GLog.debug("ModelPreloadPlugin inited.");

        ModelPreloadPlugin mp = new ModelPreloadPlugin();

        String acmStrategy = modelpreloadProperties.getAcmStrategy();

        if (StrKit.isNotBlank(acmStrategy)) {
            mp.setAcmStrategyClass(acmStrategy);
        }

        String scanPackageList = modelpreloadProperties.getScanPackageList();

        if (StrKit.isNotBlank(scanPackageList)) {

            GLog.debug("ModelPreloadPlugin scanPackageList:{}", scanPackageList);

            // "a.b,c.d" gives ["a.b", "c.d"]. Pieces are not trimmed, so a space after a comma
            // stays in the package name.
            String[] pkgArray = scanPackageList.split(",");
            mp.setScanPackageList(Arrays.asList(pkgArray));
        }

        pluginList.add(mp);

        return this;
    }

    public PluginBuilder initSqlResourcePreloadPlugin() {
        SqlResourcePreloadProperties srpp = hbatisProperties.getSqlResourcePreloadProperties();

        String path = srpp.getSqlpath();
        // A blank sqlpath means no plugin; otherwise the comma-separated paths are passed on
        // untrimmed, in order.
        if (StrKit.isBlank(path)) {
            return this;
        }
        GLog.debug("SqlResourcePreloadPlugin inited.");

        String[] pathArray = path.split(",");
        List<String> pathList = Arrays.asList(pathArray);

        SqlResourcePreloadPlugin plugin = new SqlResourcePreloadPlugin(pathList);

        pluginList.add(plugin);

        return this;
    }

    public PluginBuilder initStatementHandlerPlugin() {

        StatementHandlerProperties shpp = hbatisProperties.getStatementHandlerProperties();

        String statementHandlerClass = shpp.getClazz();
        // The plugin is added only when a handler class name is configured, and that name is
        // passed on as text.
        if (StrKit.isBlank(statementHandlerClass)) {
            return this;
        }

        GLog.debug("StatementHandlerPlugin inited.");
        StatementHandlerPlugin shp = new StatementHandlerPlugin();

        shp.setStatementHandlerClass(statementHandlerClass);
        pluginList.add(shp);

        return this;
    }

    public PluginBuilder initTransactionPlugin() {

        TransactionProperties tp = hbatisProperties.getTransactionProperties();

        GLog.debug("TransactionIsolationPlugin inited.");
        // Unlike the conditional init methods, this one always adds its plugin, passing the
        // configured level straight through.
        int levelInt = tp.getLevel();
        TransactionIsolationPlugin plugin = new TransactionIsolationPlugin(levelInt);
        pluginList.add(plugin);

        return this;

    }

    public PluginBuilder initDebugPlugin() {

        // Added even when debug is false, so the plugin carries the flag rather than being left
        // out; initOptimisticLockPlugin works the same way.
        DebugPlugin debugPlugin = new DebugPlugin();
        debugPlugin.setDebug(hbatisProperties.isDebug());
        pluginList.add(debugPlugin);
        return this;
    }

    public PluginBuilder initOptimisticLockPlugin() {
        OptimisticLockPlugin optimisticLockPlugin = new OptimisticLockPlugin();
        optimisticLockPlugin.setEnableOptimisticLock(hbatisProperties.isOptimisticLockEnable());
        pluginList.add(optimisticLockPlugin);
        return this;
    }

    public PluginBuilder initCachePlugin() {

        CacheProperties cp = hbatisProperties.getCacheProperties();

        boolean useCache = cp.isInited();
        if (!useCache) {
            return this;
        }

        // When caching is on but the check reports Guava's CacheBuilder absent, the error is
        // logged and startup goes on without a cache plugin rather than failing.
        boolean isClassExist = ClassUtil.isClassExist("com.google.common.cache.CacheBuilder");
        if (!isClassExist) {
            GLog.error("guava依赖库没有加载，缓存插件无法初始化");
            return this;
        }

        // Both values go unchanged into the cache config as expireAfterWrite and maximumSize.
        long expireLong = cp.getExpire();
        long maxSizeLong = cp.getMaxSize();

        GuavaCacheConfig gcc = new GuavaCacheConfig();
        gcc.setExpireAfterWrite(expireLong);
        gcc.setMaximumSize(maxSizeLong);
        GLog.debug("cache config, expireAfterWrite:{}, maximumSize:{}", expireLong, maxSizeLong);
        pluginList.add(new GuavaCachePlugin(gcc));
        return this;
    }

    public PluginBuilder initProxyPlugin() {
        ProxyProperties pp = hbatisProperties.getProxyProperties();
        String clzList = pp.getClazz();
        if (StrKit.isBlank(clzList)) {
            return this;
        }

        ProxyPlugin plugin = new ProxyPlugin();

        String[] clzArray = clzList.split(",");
        // Each comma-separated name is trimmed and instantiated through its no-argument
        // constructor. Blank pieces are skipped, and a name that cannot be found or instantiated
        // is logged and dropped while the rest are still added.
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
        // The proxy plugin is added whenever the class list is not blank, even if no class inside
        // it could be loaded.
        pluginList.add(plugin);

        return this;
    }

    /**
     * Delegates to DataSourceWrapperFactory. At the default-datasource call, extConfig is a
     * DatasourcePoolProperties, which therefore is a Map<String, Object>.
     */
    private DataSourceWrapper buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
        return DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
    }

    public PluginBuilder initDataSourcePlugin() {

        DataSourcePlugin p = new DataSourcePlugin();

        DataSourceWrapper defaultDataSource = null;
        if (dataSource != null) {
            // check has already thrown if a data source was given without existDatasource, so edp
            // is non-null here.
            ExistDatasourceProperties edp = hbatisProperties.getExistDatasourceProperties();

            String dbtype = edp.getDbtype();
            defaultDataSource = DataSourceWrapper.create(dataSource, DbType.getDbType(dbtype));

        } else {
            DefaultDatasourceProperties ddp = hbatisProperties.getDefaultDatasource();

            // Keys match those AbstractDataSourceCreator.create reads (url, driver, username,
            // password, dbtype). pooltype also goes to the factory, though create itself does not
            // read it.
            Map<String, Object> dsMap = new HashMap<>();
            dsMap.put("url", ddp.getUrl());
            dsMap.put("driver", ddp.getDriver());
            dsMap.put("username", ddp.getUsername());
            dsMap.put("password", ddp.getPassword());
            dsMap.put("dbtype", ddp.getDbtype());
            dsMap.put("pooltype", ddp.getPooltype());

            DatasourcePoolProperties extConfig = ddp.getConfig();

            defaultDataSource = this.buildDataSource(dsMap, extConfig);
        }

        // The default plugin gets no jdbc resource name; only the named ones below set one.
        p.setDataSourceWrapper(defaultDataSource);

        pluginList.add(p);

        MultiDatasourceProperties mdp = hbatisProperties.getMultiDatasource();
        // Without a multi-datasource section, the list holds just the default data source plugin.
        if (mdp == null || mdp.isEmpty()) {
            return this;
        }

        Set<java.util.Map.Entry<String, SingleDatasourceProperties>> entrySets = mdp.entrySet();
        // Each entry becomes its own DataSourcePlugin, named by its map key and built from its own
        // config the same way as the default. These are added after the default one, in the map's
        // iteration order.
        for (java.util.Map.Entry<String, SingleDatasourceProperties> entry : entrySets) {
            SingleDatasourceProperties entrySdp = entry.getValue();

            Map<String, Object> dsMapMulti = new HashMap<>();

            dsMapMulti.put("url", entrySdp.getUrl());
            dsMapMulti.put("driver", entrySdp.getDriver());
            dsMapMulti.put("username", entrySdp.getUsername());
            dsMapMulti.put("password", entrySdp.getPassword());
            dsMapMulti.put("dbtype", entrySdp.getDbtype());
            dsMapMulti.put("pooltype", entrySdp.getPooltype());

            Map<String, Object> extConfigMulti = entry.getValue().getConfig();

            DataSourceWrapper ds = this.buildDataSource(dsMapMulti, extConfigMulti);

            DataSourcePlugin ptmp = new DataSourcePlugin();
            ptmp.setJdbcResourceName(entry.getKey());
            ptmp.setDataSourceWrapper(ds);
            pluginList.add(ptmp);
        }

        return this;
    }

    /**
     * Returns the builder's own list rather than a copy, so later init calls still change what the
     * caller holds.
     */
    public List<IPlugin> build() {
        return pluginList;
    }
}
