/*
 * ICacheKit backed by one Ehcache Cache: on a miss it calls the loader and stores the result under
 * the key.
 */
package cn.bravelix.hbatis.plugin.ehcache;

import cn.bravelix.hbatis.db.cache.ICacheKit;
import cn.bravelix.hbatis.db.cache.IDataLoader;
import cn.bravelix.hbatis.log.GLog;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;

class EhcacheKit implements ICacheKit {

    private final Cache cache;

    EhcacheKit(Cache cache) {
        this.cache = cache;
    }

    @Override
    public boolean isInited() {
        // After the cache shuts down its status is no longer alive, so callers can tell that the
        // plugin has stopped.
        return cache.getStatus() == Status.STATUS_ALIVE;
    }

    /**
     * A null loaded is cached too.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String cacheKey, IDataLoader dataLoader) {
        Element element = cache.get(cacheKey);
        if (element == null) {
            GLog.debug("loaded from db, cache key: {} ", cacheKey);
            element = new Element(cacheKey, dataLoader.load());
            cache.put(element);
        }
        // The cast is unchecked, so a caller expecting another type fails at its own assignment.
        return (T) element.getObjectValue();
    }
}
