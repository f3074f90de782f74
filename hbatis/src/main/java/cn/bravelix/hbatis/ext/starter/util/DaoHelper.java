/*
 * Hands out one DaoService per datasource name from a static map that fills lazily: the first
 * request for a name builds a DaoServiceImpl, and later requests get that same object. A null name
 * means the datasource name HbatisServiceManager reports at that call. The other static methods
 * pass through to JdbcResourceManager and CommandRegistry.
 */
package cn.bravelix.hbatis.ext.starter.util;

import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.ext.common.repository.DaoService;
import cn.bravelix.hbatis.ext.common.repository.DaoServiceImpl;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.proxy.command.CommandRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DaoHelper {
    /**
     * Only put is ever called on it, so a created service stays cached for the life of the class.
     */
    private static Map<String, DaoService> daoServiceMap = new ConcurrentHashMap<>();

    private static String getDefaultDatasourceName() {
        return HbatisServiceManager.getHbatisService().getDatasourceName();
    }

    /**
     * The first read skips locking for cached names. On a miss, the lock is taken on the interned
     * name so that equal strings share one monitor, and init checks again so that two racing
     * threads build only one service.
     */
    private static DaoService getDaoService(String datasourceName) {
        DaoService daoService = daoServiceMap.get(datasourceName);
        if (daoService == null) {
            synchronized (datasourceName.intern()) {
                init(datasourceName);
            }
            daoService = daoServiceMap.get(datasourceName);
        }
        return daoService;
    }

    private static void init(String datasourceName) {
        DaoService daoService = daoServiceMap.get(datasourceName);
        if (daoService == null) {
            daoService = createDaoService(datasourceName);
            daoServiceMap.put(datasourceName, daoService);
        }
    }

    private static DaoService createDaoService(String datasourceName) {
        return new DaoServiceImpl(datasourceName);
    }

    public static <T> FS<T> createFS(Class<T> clazz) {
        return createFS(null, clazz);
    }

    public static <T> FS<T> createFS(String dsName, Class<T> clazz) {
        return create(dsName).createFS(clazz);
    }

    public static DaoService create() {
        return create(null);
    }

    /**
     * Only null selects the default name; an empty or blank string is looked up as a name of its
     * own.
     */
    public static DaoService create(String ds) {
        if (ds == null) {
            return getDaoService(getDefaultDatasourceName());
        }
        return getDaoService(ds);
    }

    /**
     * Any exception from the lookup counts as not initialized, the same as a null default name.
     */
    public static boolean isInitialized() {
        String defaultJdbcResourceName = null;
        try {
            defaultJdbcResourceName = JdbcResourceManager.get().getDefaultJdbcResourceName();
        } catch (Exception e) {

        }
        return defaultJdbcResourceName != null;
    }

    public static <T> T getCommand(Class<T> type) {
        return CommandRegistry.INSTANCE.getCommand(type);
    }
}
