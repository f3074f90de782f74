/*
 * Plugin whose start installs a Guava-backed cache kit into CacheKitManager, built from the given
 * config or a default one; stop does nothing.
 */
package cn.bravelix.hbatis.plugin.cache;

import cn.bravelix.hbatis.db.cache.CacheKitManager;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

public class GuavaCachePlugin implements IPlugin {

    private GuavaCacheConfig guavaCacheConfig;

    public GuavaCachePlugin() {
        this(new GuavaCacheConfig());
    }

    public GuavaCachePlugin(GuavaCacheConfig guavaCacheConfig) {
        this.guavaCacheConfig = guavaCacheConfig;
    }

    @Override
    public boolean start(Object... objects) {
        GLog.info("guava cache plugin starting..");
        // Covers a null config passed to the second constructor.
        if (guavaCacheConfig == null) {
            guavaCacheConfig = new GuavaCacheConfig();
        }
        CacheKitManager.set(new GuavaCacheKit(guavaCacheConfig));
        GLog.info("guava cache plugin started");
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
