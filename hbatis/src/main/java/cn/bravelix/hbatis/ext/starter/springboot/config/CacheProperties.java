/*
 * Holds three mutable cache settings with defaults of inited false, expire 5 and maxSize 2000,
 * read and written through getters and setters; no setter checks ranges.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class CacheProperties {
    private boolean inited = false;
    private int expire = 5;
    private int maxSize = 2000;

    public boolean isInited() {
        return inited;
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
