package cn.bravelix.hbatis.plugin.ehcache;

import cn.bravelix.hbatis.db.cache.CacheKitManager;
import cn.bravelix.hbatis.db.cache.ICacheKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * Ehcache on the singleton CacheManager (ehcache.xml of the classpath, else ehcache's defaults),
 * in the cache ICacheKit.DEFAULT_CACHENAME (memory only unless ehcache.xml configures it).
 */
public class EhcachePlugin implements IPlugin {

    private CacheManager cacheManager;

    @Override
    public boolean start(Object... objects) {
        GLog.info("ehcache plugin starting..");
        cacheManager = CacheManager.create();
        if (!cacheManager.cacheExists(ICacheKit.DEFAULT_CACHENAME)) {
            // 未在ehcache.xml中配置时, 使用仅内存的缓存(无磁盘线程)
            cacheManager.addCache(new Cache(new CacheConfiguration(ICacheKit.DEFAULT_CACHENAME, 10000)));
        }
        CacheKitManager.set(new EhcacheKit(cacheManager.getCache(ICacheKit.DEFAULT_CACHENAME)));
        GLog.info("ehcache plugin started");
        return true;
    }

    /**
     * The kit left registered reports not inited once its cache is shut down.
     */
    @Override
    public boolean stop() {
        if (cacheManager != null) {
            cacheManager.shutdown();
        }
        return true;
    }
}
