/*
 * Starts hbatis on a DataSource supplied by the caller instead of building the default one from
 * settings, then adds optional plugins read from the Environment. init wraps the given DataSource
 * with a database type taken from hbatis.ds.dbtype and builds one plugin per named extra source.
 * It then asks each helper for its plugin; a helper returns null when its setting is absent, and
 * only non-null results are added. The finished list is handed to a PluginStarter and started. No
 * cache plugin is created on this path.
 */
package cn.bravelix.hbatis.ext.starter.springboot;

import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.ext.mirage.plugin.SqlResourcePreloadPlugin;
import cn.bravelix.hbatis.ext.starter.pool.DataSourceWrapperFactory;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import cn.bravelix.hbatis.plugin.model.ModelPreloadPlugin;
import cn.bravelix.hbatis.plugin.proxy.ProxyPlugin;
import cn.bravelix.hbatis.plugin.statement.StatementHandlerPlugin;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.core.env.Environment;

/**
 * 使用自带的数据源管理（默认的数据源）
 *
 */
class HbatisWithCurrentDatasourceInitializationBean {
    /**
     * 生成数据源
     */
    private DataSourceWrapper buildDataSource(Map<String, Object> dsMap, Map<String, Object> extConfig) {
        return DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
    }

    /**
     * For each comma-separated name under hbatis.datasource.multi.names, builds a wrapper from
     * that name's sub-properties and appends a DataSourcePlugin named after it straight to the
     * caller's list. A repeated name adds a second plugin with the same name, and names are not
     * trimmed.
     */
    private void initMultiDataSources(ArrayList<IPlugin> pluginList, Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.datasource.multi.");

        // 获取新建的数据源前缀
        String dsPrefixs = propertyResolver.getProperty("names");
        // Only a null or empty value skips this; a whitespace-only value still runs the loop.
        if (dsPrefixs == null || "".equals(dsPrefixs)) {
            return;
        }
        Map<String, Object> dsMap;
        Map<String, Object> extConfig;
        for (String dsPrefix : dsPrefixs.split(",")) {
            // Example: for name db1, connection settings come from hbatis.datasource.multi.db1.
            // and extras from hbatis.datasource.multi.db1.config.
            dsMap = propertyResolver.getSubProperties(dsPrefix + ".");

            extConfig = propertyResolver.getSubProperties(dsPrefix + ".config.");
            DataSourceWrapper ds = buildDataSource(dsMap, extConfig);
            // 初始化多数据源 - ds plugin
            DataSourcePlugin ptmp = new DataSourcePlugin();
            ptmp.setJdbcResourceName(dsPrefix);
            ptmp.setDataSourceWrapper(ds);
            pluginList.add(ptmp);
        }
    }

    public PluginStarter init(DataSource dataSource, Environment env) {
        // Falls back to the MySQL value when hbatis.ds.dbtype is unset; that string is also what
        // the final log line reports.
        String dbtype = env.getProperty("hbatis.ds.dbtype", DbType.MYSQL.getValue());

        PluginStarter ps = new PluginStarter();

        DataSourcePlugin dsp = new DataSourcePlugin();
        // The caller's DataSource is wrapped without a resource name, which marks this plugin as
        // the default one.
        dsp.setDataSourceWrapper(DataSourceWrapper.create(dataSource, DbType.getDbType(dbtype)));

        // Order in the list is: the default source first, then the named sources in names-list
        // order, then model preload, SQL resources, statement handler, transaction and proxy.
        ArrayList<IPlugin> pluginList = new ArrayList<>();
        pluginList.add(dsp);
        initMultiDataSources(pluginList, env);

        IPlugin initModelPreLoadPlugin = initModelPreLoadPlugin(env);
        if (initModelPreLoadPlugin != null) {
            pluginList.add(initModelPreLoadPlugin);
        }

        IPlugin initSqlResourcePreloadPlugin = initSqlResourcePreloadPlugin(env);
        if (initSqlResourcePreloadPlugin != null) {
            pluginList.add(initSqlResourcePreloadPlugin);
        }

        IPlugin initStatementHandlerPlugin = initStatementHandlerPlugin(env);
        if (initStatementHandlerPlugin != null) {
            pluginList.add(initStatementHandlerPlugin);
        }

        IPlugin initTransactionPlugin = initTransactionPlugin(env);
        if (initTransactionPlugin != null) {
            pluginList.add(initTransactionPlugin);
        }

        IPlugin initProxyPlugin = initProxyPlugin(env);
        if (initProxyPlugin != null) {
            pluginList.add(initProxyPlugin);
        }

        // The list is set only after it is fully built, and start is called before returning, so
        // the caller receives a starter that has already been started.
        ps.setPluginList(pluginList);
        ps.start();
        GLog.info("hbatis已使用第三方数据源（默认），数据库类型：" + dbtype);
        return ps;
    }

    /**
     * Returns null when hbatis.plugin.proxy.class is blank; otherwise it returns a ProxyPlugin
     * even if none of the listed classes could be created.
     */
    private IPlugin initProxyPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.proxy.");
        String clzList = propertyResolver.getProperty("class");

        if (StrKit.isBlank(clzList)) {
            return null;
        }

        ProxyPlugin plugin = new ProxyPlugin();
        String[] clzArray = clzList.split(",");
        for (String clz: clzArray) {
            if (StrKit.isNotBlank(clz)) {
                IPlugin item = null;
                try {
                    // Each class needs an accessible no-arg constructor. Failures are logged and
                    // that class is skipped, but a class that is not an IPlugin throws
                    // ClassCastException, which is not caught.
                    item = (IPlugin)Class.forName(clz.trim()).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    GLog.error("初始化插件失败, clz: " + clz, e);
                }
                if (item != null) {
                    plugin.addPlugin(item);
                }
            }
        }

        return plugin;
    }

    private IPlugin initModelPreLoadPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.modelpreload.");
        String inited = propertyResolver.getProperty("inited");

        // Any casing of true enables preloading; a missing key or any other value returns null.
        if (!"true".equalsIgnoreCase(inited)) {
            return null;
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
            // Entries are not trimmed, so spaces after commas stay in the package names.
            String[] pkgArray = scanPackageList.split(",");
            mp.setScanPackageList(Arrays.asList(pkgArray));
        }
        return mp;
    }

    private IPlugin initSqlResourcePreloadPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.mirage.");
        String path = propertyResolver.getProperty("sqlpath");

        if (StrKit.isBlank(path)) {
            return null;
        }

        GLog.debug("SqlResourcePreloadPlugin inited.");
        // Each comma-separated path becomes one untrimmed list entry, e.g. "a,b" gives two paths.
        String[] pathArray = path.split(",");
        List<String> pathList = Arrays.asList(pathArray);
        SqlResourcePreloadPlugin plugin = new SqlResourcePreloadPlugin(pathList);
        return plugin;
    }

    private IPlugin initStatementHandlerPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.statement.");
        String statementHandlerClass = propertyResolver.getProperty("clazz");

        if (StrKit.isBlank(statementHandlerClass)) {
            return null;
        }

        GLog.debug("StatementHandlerPlugin inited.");
        StatementHandlerPlugin shp = new StatementHandlerPlugin();
        // The class name is passed on as a string; it is not loaded or checked here.
        shp.setStatementHandlerClass(statementHandlerClass);
        return shp;

    }

    private IPlugin initTransactionPlugin(Environment env) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(env, "hbatis.plugin.transaction.");
        String level = propertyResolver.getProperty("level");

        if (StrKit.isBlank(level)) {
            return null;
        }

        GLog.debug("TransactionIsolationPlugin inited.");

        // A non-numeric level throws NumberFormatException out of init before ps.start is reached.
        int levelInt = Integer.parseInt(level);
        TransactionIsolationPlugin plugin = new TransactionIsolationPlugin(levelInt);
        return plugin;

    }

}
