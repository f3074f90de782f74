/*
 * Reads a classpath properties file, turns its hbatis.* keys into Druid connection pools and
 * plugin objects, and hands the collected plugins to a PluginStarter. The constructor does all
 * loading and registration, so a bad or missing key fails construction rather than start. Data
 * sources are built before the data-source plugins that wrap them; callers may then add their own
 * plugins before start, placing them after the built-in ones.
 */
package cn.bravelix.hbatis.common.starter;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.mirage.plugin.SqlResourcePreloadPlugin;
import cn.bravelix.hbatis.ext.xmapper.plugin.XmapperPlugin;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import cn.bravelix.hbatis.plugin.ehcache.EhcachePlugin;
import cn.bravelix.hbatis.plugin.model.ModelPreloadPlugin;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StarterBean {

    //1. 加载配置文件
    //2. 加载数据源到插件中
    //3. 启动时，生成 PluginStarter

    private String config = "/hbatis.properties";
    /**
     * Loaded once in init and passed to every init step; no step writes to it.
     */
    private Properties p;

    //datasource-default
    private DruidDataSource defaultDataSource;
    //datasource-multi
    //多个数据源
    private Map<String, DruidDataSource> multiDataSources = new HashMap<>();

    /**
     * Registration order: default data source, named data sources in HashMap iteration order, then
     * the xmapper, model preload, ehcache and SQL resource plugins, then any added by callers.
     */
    private List<IPlugin> pluginList = new ArrayList<>();
    private PluginStarter pluginStarter;

    public StarterBean() {
        this(null);
    }

    public StarterBean(String config) {

        // Null or empty keeps the /hbatis.properties default, so start() and start(null) behave
        // alike.
        if (config != null && !"".equals(config)) {
            this.config = config;
        }

        this.init();
    }


    private void init() {

        //加载配置文件
        p = new Properties();
        // If the resource is absent the stream is null, and Properties.load then throws a
        // NullPointerException rather than an HbatisException.
        try (InputStream in = StarterBean.class.getResourceAsStream(config)) {
            // The path is resolved against the classpath, and a leading slash means the classpath
            // root. Only IOException is wrapped in HbatisException. The stream is closed after
            // loading.
            p.load(in);
        } catch (IOException e) {
            throw new HbatisException(e);
        }

        this.initHbatis();

    }

    /**
     * 初始化Hbatis
     */
    private void initHbatis() {

        // The default data source is always built, so its url, username, password and dbtype keys
        // are required.
        this.initDefaultDataSource(p);
        this.initMultiDataSources(p);
        this.initDataSourcePlugin(p);//依赖上边的两个加载方法
        this.initXmapperPlugin(p);

        this.initModelPreLoadPlugin(p);

        this.initEhcachePlugin(p);

        //ext
        this.initSqlResourcePreloadPlugin(p);

    }


    /**
     * 在start之前 可用来添加自定义的插件
     */
    public void addPlugin(IPlugin plugin) {
        // Duplicates are not checked; a plugin added twice appears twice in the list.
        this.pluginList.add(plugin);
    }

    public void start() {
        this.initPluginStarter();
    }


    private void initPluginStarter() {
        // Each call builds a new PluginStarter over the same list and replaces the one held in the
        // field.
        this.pluginStarter = new PluginStarter(pluginList);
        this.pluginStarter.start();
    }


    //依赖上述2个数据源加载
    private void initDataSourcePlugin(Properties p) {
        DataSourcePlugin dsp = new DataSourcePlugin();
        dsp.setDataSource(defaultDataSource);//默认数据源
        dsp.setDbType(defaultDataSource.getDbType());
        addPlugin(dsp);

        Set<Map.Entry<String, DruidDataSource>> kvSets = multiDataSources.entrySet();
        for (Map.Entry<String, DruidDataSource> kv : kvSets) {
            DataSourcePlugin ptmp = new DataSourcePlugin();
            ptmp.setDataSource(kv.getValue());
            // A name from hbatis.datasource.multi.names, such as ds1, becomes this plugin's
            // resource name; the default plugin gets none.
            ptmp.setJdbcResourceName(kv.getKey());
            ptmp.setDbType(kv.getValue().getDbType());
            addPlugin(ptmp);
        }
    }

    private void initXmapperPlugin(Properties p) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(p, "hbatis.plugin.xmapper.");
        String inited = propertyResolver.getProperty("inited");
        // Only a value equal to true, ignoring case, enables the plugin; a missing key gives null
        // and disables it.
        if (!"true".equalsIgnoreCase(inited)) {
            return;
        }
        GLog.debug("XmapperPlugin inited.");

        String resourcePath = propertyResolver.getProperty("resourcePath");
        if (resourcePath == null || "".equals(resourcePath)) {
            resourcePath = "xmapper";
        }
        GLog.debug("XmapperPlugin resourcePath:{}", resourcePath);

        XmapperPlugin xmapperPlugin = new XmapperPlugin(resourcePath);
        addPlugin(xmapperPlugin);
    }

    private void initModelPreLoadPlugin(Properties p) {

        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(p, "hbatis.plugin.modelpreload.");
        String inited = propertyResolver.getProperty("inited");
        if (!"true".equalsIgnoreCase(inited)) {
            return;
        }
        GLog.debug("ModelPreloadPlugin inited.");

        String scanPackageList = propertyResolver.getProperty("scanPackageList");
        // Enabled but with no packages, the plugin is skipped, leaving only the debug line above.
        if (scanPackageList == null || "".equals(scanPackageList)) {
            return;
        }
        GLog.debug("ModelPreloadPlugin scanPackageList:{}", scanPackageList);

        ModelPreloadPlugin mp = new ModelPreloadPlugin();
        // A value of com.a.model,com.b.model yields two packages; the pieces are used untrimmed.
        String[] pkgArray = scanPackageList.split(",");
        mp.setScanPackageList(Arrays.asList(pkgArray));
        addPlugin(mp);

    }

    private void initSqlResourcePreloadPlugin(Properties p) {

        // Unlike the other plugins there is no inited flag: a non-blank path alone enables it, and
        // the key is read directly from p.
        String path = p.getProperty("hbatis.plugin.mirage.sqlpath");
        if (StrKit.isBlank(path)) {
            return;
        }

        //多个path以逗号为间隔
        String[] pathArray = path.split(",");
        List<String> pathList = Arrays.asList(pathArray);
        SqlResourcePreloadPlugin plugin = new SqlResourcePreloadPlugin(pathList);
        addPlugin(plugin);

    }

    private void initEhcachePlugin(Properties p) {
        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(p, "hbatis.plugin.ehcache.");
        String inited = propertyResolver.getProperty("inited");
        if (!"true".equalsIgnoreCase(inited)) {
            return;
        }
        GLog.debug("EhcachePlugin inited.");
        addPlugin(new EhcachePlugin());
    }

    /**
     * 默认数据源
     */
    private void initDefaultDataSource(Properties p) {

        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(p, "hbatis.datasource.default.");

        Map<String, Object> dsMap = new HashMap<>();
        dsMap.put("url", propertyResolver.getProperty("url"));
        // The driver may be absent; buildDataSource then passes null as the driver class name.
        dsMap.put("driver", propertyResolver.getProperty("driver"));
        dsMap.put("username", propertyResolver.getProperty("username"));
        dsMap.put("password", propertyResolver.getProperty("password"));
        // Pool sizes default to 2 initial, 1 minimum idle and 20 active when unset; the key is
        // spelled initalSize, which buildDataSource also reads.
        dsMap.put("initalSize", propertyResolver.getProperty("initalSize", "2"));
        dsMap.put("minIdle", propertyResolver.getProperty("minIdle", "1"));
        dsMap.put("maxActive", propertyResolver.getProperty("maxActive", "20"));
        dsMap.put("dbtype", propertyResolver.getProperty("dbtype"));

        defaultDataSource = buildDataSource(dsMap);

    }

    //多数据源
    private void initMultiDataSources(Properties p) {

        RelaxedPropertyResolver propertyResolver = new RelaxedPropertyResolver(p, "hbatis.datasource.multi.");

        //多个数据源以逗号分割
        String dsPrefixs = propertyResolver.getProperty("names");
        // Without a names key no named data sources exist, and only the default data-source plugin
        // is registered.
        if (dsPrefixs == null || "".equals(dsPrefixs)) {
            return;
        }
        //ds1,ds2,ds3
        String[] dsPrefixArray = dsPrefixs.split(",");
        for (String dsPrefix : dsPrefixArray) {

            // For names ds1,ds2 this gathers the ds1. and then ds2. sub-keys; no defaults apply
            // here, so each name needs every key buildDataSource reads.
            Map<String, Object> dsMap = propertyResolver.getSubProperties(dsPrefix + ".");//获取子属性值
            DruidDataSource ds = buildDataSource(dsMap);

            // A repeated name overwrites the earlier entry, dropping the pool built for it.
            multiDataSources.put(dsPrefix, ds);
        }
    }


    /**
     * 构建数据源，并初始化
     */
    private DruidDataSource buildDataSource(Map<String, Object> dsMap) {

        Object dcnObject = dsMap.get("driver");
        String driverClassName = null;
        if (dcnObject != null && !"".equals(dcnObject)) {
            driverClassName = dcnObject.toString();
        }

        // Calling toString on a missing key throws NullPointerException, so dbtype, url, username,
        // password and the three sizes are required.
        String dbType = dsMap.get("dbtype").toString();

        DruidDataSource cds = new DruidDataSource();
        cds.setUrl(dsMap.get("url").toString());
        cds.setDriverClassName(driverClassName);
        cds.setUsername(dsMap.get("username").toString());
        cds.setPassword(dsMap.get("password").toString());
        // Integer.valueOf throws NumberFormatException for a non-numeric size such as 2x.
        cds.setInitialSize(Integer.valueOf(dsMap.get("initalSize").toString()));
        cds.setMinIdle(Integer.valueOf(dsMap.get("minIdle").toString()));
        cds.setMaxActive(Integer.valueOf(dsMap.get("maxActive").toString()));

        cds.setDbType(dbType);

        cds.setTestWhileIdle(true);//校验连接的有效性
        // Idle connections are tested with the query that ValidateQuery.ME selects for this
        // dbType.
        cds.setValidationQuery(ValidateQuery.ME.getValidateQuery(dbType));

        return cds;
    }

}
