/*
 * Two mutable cache settings with defaults: expireAfterWrite of 5 minutes and maximumSize of 2000.
 */
package cn.bravelix.hbatis.plugin.cache;

public class GuavaCacheConfig {

    /**
     * minutes after a write
     */
    private long expireAfterWrite = 5;

    /**
     * Neither setter validates, so zero or negative values pass through unchanged.
     */
    private long maximumSize = 2000;

    public long getExpireAfterWrite() {
        return expireAfterWrite;
    }

    public void setExpireAfterWrite(long expireAfterWrite) {
        this.expireAfterWrite = expireAfterWrite;
    }

    public long getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(long maximumSize) {
        this.maximumSize = maximumSize;
    }
}
