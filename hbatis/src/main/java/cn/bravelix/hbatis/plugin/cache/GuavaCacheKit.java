/*
 * Implements the cache kit with a Guava cache that fills missing keys through the caller's data
 * loader. Entries expire a configured number of minutes after being written, and the cache holds
 * at most a configured number of entries. Values are wrapped in Optional because Guava rejects
 * null values, so a loader that returns null is cached as empty and read back as null.
 */
package cn.bravelix.hbatis.plugin.cache;

import cn.bravelix.hbatis.db.cache.ICacheKit;
import cn.bravelix.hbatis.db.cache.IDataLoader;
import cn.bravelix.hbatis.log.GLog;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

class GuavaCacheKit implements ICacheKit {

    private Cache<String, Optional<Object>> cache;

    public GuavaCacheKit() {
        this(new GuavaCacheConfig());
    }

    public GuavaCacheKit(GuavaCacheConfig guavaCacheConfig) {
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(guavaCacheConfig.getExpireAfterWrite()))
                .maximumSize(guavaCacheConfig.getMaximumSize()).build();
    }

    @Override
    public boolean isInited() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String cacheKey, IDataLoader dataLoader) {
        Callable<Optional<Object>> callable = () -> {
            GLog.debug("loaded from db, cache key: {} ", cacheKey);
            return Optional.ofNullable(dataLoader.load());
        };
        try {
            // The callable runs only on a miss; a checked loader exception arrives as
            // ExecutionException, which is logged and yields null.
            Optional<Object> wrappedObject = cache.get(cacheKey, callable);
            return wrappedObject.isPresent() ? (T) wrappedObject.get() : null;
        } catch (ExecutionException e) {
            GLog.error("get cache error", e);
        }
        return null;
    }

}
