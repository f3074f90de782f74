package cn.bravelix.hbatis.plugin.ehcache;

import cn.bravelix.hbatis.db.cache.CacheKitManager;
import cn.bravelix.hbatis.db.cache.ICacheKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

import net.sf.ehcache.CacheManager;

/**
 * Ehcache on the singleton CacheManager (ehcache.xml of the classpath, else ehcache's defaults),
 * in the cache ICacheKit.DEFAULT_CACHENAME.
 */
public class EhcachePlugin implements IPlugin {

    private CacheManager cacheManager;

    @Override
    public boolean start(Object... objects) {
        GLog.info("ehcache plugin starting..");
        cacheManager = CacheManager.create();
        if (!cacheManager.cacheExists(ICacheKit.DEFAULT_CACHENAME)) {
            cacheManager.addCache(ICacheKit.DEFAULT_CACHENAME);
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
