/*
 * Implements SimpleDaoService by forwarding every data call to the DaoService that
 * DaoHelper.create returns for this instance's datasource name, fetched again on each call.
 * Instances register themselves in a static map when constructed. ds(name) returns the registered
 * instance for a name and builds one through the overridable createInstance the first time that
 * name is asked for.
 */
package cn.bravelix.hbatis.ext.starter.util;

import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.ITransaction;
import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.ext.common.repository.DaoService;
import cn.bravelix.hbatis.kit.Ret;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DefaultSimpleDaoService implements SimpleDaoService {
    /**
     * Weak keys; entries are keyed by datasource name and shared by all instances and threads.
     */
    private static final Map<String, SimpleDaoService> dbServiceMap = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The name handed to DaoHelper; no method here reassigns it after construction.
     */
    private String ds = null;

    public DefaultSimpleDaoService() {
        // This name is the key that ds(null) and ds("") look up. It is also passed to DaoHelper
        // as an explicit name, not as null.
        this(JdbcResourceManager.DEFAULT_JDBC_RESOURCE_NAME);
    }

    /**
     * Registering here means any instance, including one a subclass builds, is found by ds under
     * its name and replaces an earlier entry with that name.
     */
    protected DefaultSimpleDaoService(String ds) {
        this.ds = ds;
        dbServiceMap.put(ds, this);
    }

    @Override
    public SimpleDaoService ds(String ds) {
        // Only the blank test trims: ds("  ") returns the default instance, but ds(" a ") looks up
        // the key " a ", which is distinct from "a". If nothing is registered under the default
        // name, null is returned.
        if (ds == null || "".equals(ds.trim())) {
            return dbServiceMap.get(JdbcResourceManager.DEFAULT_JDBC_RESOURCE_NAME);
        } else {
            SimpleDaoService dbService = dbServiceMap.get(ds);
            if (dbService == null) {
                // Same pattern as DaoHelper: lock on the interned name so equal strings share a
                // monitor, then check again inside so racing threads create one instance.
                synchronized (ds.intern()) {
                    createInstanceInner(ds);
                }
                dbService = dbServiceMap.get(ds);
            }
            return dbService;
        }
    }

    private void createInstanceInner(String ds) {
        SimpleDaoService dbService = dbServiceMap.get(ds);
        if (dbService == null) {
            dbService = createInstance(ds);
            dbServiceMap.put(ds, dbService);
        }
    }

    /**
     * Subclasses override this to return their own type for new names; ds calls it only on a miss.
     */
    protected SimpleDaoService createInstance(String ds) {
        return new DefaultSimpleDaoService(ds);
    }

    /**
     * This and every operation below call create() anew and pass arguments and results through
     * unchanged, so the DaoService that runs is whatever DaoHelper has cached for ds at call time.
     */
    @Override
    public <T> List<T> query(FS<T> fluentSql) {
        return create().query(fluentSql);
    }

    @Override
    public <T, R> List<R> queryObject(FS<T> fluentSql) {
        return create().queryObject(fluentSql);
    }

    @Override
    public <T> List<T> queryWithCache(FS<T> fluentSql) {
        return create().queryWithCache(fluentSql);
    }

    @Override
    public <T> T queryFirst(FS<T> fluentSql) {
        return create().queryFirst(fluentSql);
    }

    @Override
    public <T> T queryFirstWithCache(FS<T> fluentSql) {
        return create().queryFirstWithCache(fluentSql);
    }

    @Override
    public <T, R> R queryFirstObject(FS<T> fluentSql) {
        return create().queryFirstObject(fluentSql);
    }

    @Override
    public int update(FS<?> fluentSql) {
        return create().update(fluentSql);
    }

    @Override
    public int delete(FS<?> fluentSql) {
        return create().delete(fluentSql);
    }

    @Override
    public int count(FS<?> fluentSql) {
        return create().count(fluentSql);
    }

    @Override
    public Serializable insert(FS<?> fluentSql) {
        return create().insert(fluentSql);
    }

    @Override
    public <T> Page<T> queryPage(FS<T> fluentSql, int pageNumber, int pageSize) {
        return create().queryPage(fluentSql, pageNumber, pageSize);
    }

    @Override
    public <T> int update(T t) {
        return create().update(t);
    }

    @Override
    public <T> int delete(T t) {
        return create().delete(t);
    }

    @Override
    public <T> int deleteByPk(Object id, Class<T> clz) {
        return create().deleteByPk(id, clz);
    }

    @Override
    public <T> T get(Object id, Class<T> clz) {
        return create().get(id, clz);
    }

    @Override
    public <T> Serializable addObject(T t) {
        return create().addObject(t);
    }

    @Override
    public <T> boolean justAdd(T t) {
        return create().justAdd(t);
    }

    @Override
    public <T> Ret addWithRet(T t) {
        return create().addWithRet(t);
    }

    @Override
    public boolean transaction(ITransaction transactions) {
        return create().transaction(transactions);
    }

    @Override
    public Ret transactionWithReturn(ITransaction transactions) {
        return create().transactionWithReturn(transactions);
    }

    /**
     * For the default instance, ds is the default resource name, so DaoHelper looks it up as a
     * name and does not ask HbatisServiceManager.
     */
    @Override
    public DaoService create() {
        return DaoHelper.create(ds);
    }

    @Override
    public <T> FS<T> createFS(Class<T> clazz) {
        return create().createFS(clazz);
    }
}
