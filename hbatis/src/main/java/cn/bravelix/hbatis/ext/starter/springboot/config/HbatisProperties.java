/*
 * Gathers the library's settings into one bean: three flags that default to false, a command
 * package string, and nested setting objects. Nothing here creates the nested objects, so each
 * stays null until its setter runs, and callers must null-check before reading through them.
 * Setters store the given reference, so later changes to a nested object show through this one.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class HbatisProperties {
    /**
     * 是否开启Hbatis sdk
     */
    private boolean init = false;
    /**
     * 是否开启DEBUG-MOD
     */
    private boolean debug = false;
    /**
     * 是否乐观锁
     */
    private boolean optimisticLockEnable = false;
    /**
     * 默认数据库
     */
    private DefaultDatasourceProperties defaultDatasource;
    /**
     * 多数据源配置
     */
    private MultiDatasourceProperties multiDatasource;
    /**
     * 类信息预加载
     */
    private ModelpreloadProperties modelpreloadProperties;
    /**
     * 是否启动sql文件预加载
     */
    private SqlResourcePreloadProperties sqlResourcePreloadProperties;
    /**
     * 是否启动缓存
     */
    private CacheProperties cacheProperties;
    /**
     * 事务
     */
    private TransactionProperties transactionProperties;
    /**
     * Null until setProxyProperties is called; nothing in this class reads or checks it.
     */
    private ProxyProperties proxyProperties;
    /**
     * command执行类命令扫描路径
     */
    private String scanCommandPackages;

    /**
     * 是否存在数据源
     */
    private ExistDatasourceProperties existDatasourceProperties;

    /**
     * 核心拦截器配置配置
     */
    private StatementHandlerProperties statementHandlerProperties;

    /**
     * Defaults to false; the nested cache and model-preload objects carry their own inited flags,
     * which this flag does not set.
     */
    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isOptimisticLockEnable() {
        return optimisticLockEnable;
    }

    public void setOptimisticLockEnable(boolean optimisticLockEnable) {
        this.optimisticLockEnable = optimisticLockEnable;
    }

    /**
     * Null until set; its type adds no fields to SingleDatasourceProperties, so it carries the
     * same base fields plus a pool config map.
     */
    public DefaultDatasourceProperties getDefaultDatasource() {
        return defaultDatasource;
    }

    public void setDefaultDatasource(DefaultDatasourceProperties defaultDatasource) {
        this.defaultDatasource = defaultDatasource;
    }

    /**
     * A map from names to SingleDatasourceProperties; it is null, not empty, when never set, so
     * check for null before iterating.
     */
    public MultiDatasourceProperties getMultiDatasource() {
        return multiDatasource;
    }

    public void setMultiDatasource(MultiDatasourceProperties multiDatasource) {
        this.multiDatasource = multiDatasource;
    }

    public ModelpreloadProperties getModelpreloadProperties() {
        return modelpreloadProperties;
    }

    public void setModelpreloadProperties(ModelpreloadProperties modelpreloadProperties) {
        this.modelpreloadProperties = modelpreloadProperties;
    }

    /**
     * The held object has only a sqlpath string, and the object itself is null until set.
     */
    public SqlResourcePreloadProperties getSqlResourcePreloadProperties() {
        return sqlResourcePreloadProperties;
    }

    public void setSqlResourcePreloadProperties(SqlResourcePreloadProperties sqlResourcePreloadProperties) {
        this.sqlResourcePreloadProperties = sqlResourcePreloadProperties;
    }

    /**
     * The expire and maxSize defaults of 5 and 2000 apply only once a CacheProperties object is
     * stored here.
     */
    public CacheProperties getCacheProperties() {
        return cacheProperties;
    }

    public void setCacheProperties(CacheProperties cacheProperties) {
        this.cacheProperties = cacheProperties;
    }

    public TransactionProperties getTransactionProperties() {
        return transactionProperties;
    }

    public void setTransactionProperties(TransactionProperties transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public ProxyProperties getProxyProperties() {
        return proxyProperties;
    }

    public void setProxyProperties(ProxyProperties proxyProperties) {
        this.proxyProperties = proxyProperties;
    }

    /**
     * Returned exactly as stored; nothing here splits or trims it.
     */
    public String getScanCommandPackages() {
        return scanCommandPackages;
    }

    public void setScanCommandPackages(String scanCommandPackages) {
        this.scanCommandPackages = scanCommandPackages;
    }

    /**
     * A newly built object has exist false and dbtype null unless it was filled in before being
     * stored.
     */
    public ExistDatasourceProperties getExistDatasourceProperties() {
        return existDatasourceProperties;
    }

    public void setExistDatasourceProperties(ExistDatasourceProperties existDatasourceProperties) {
        this.existDatasourceProperties = existDatasourceProperties;
    }

    public StatementHandlerProperties getStatementHandlerProperties() {
        return statementHandlerProperties;
    }

    public void setStatementHandlerProperties(StatementHandlerProperties statementHandlerProperties) {
        this.statementHandlerProperties = statementHandlerProperties;
    }
}
