/*
 * Cache contract in which each entry is addressed by a string key together with an id.
 */
package cn.bravelix.hbatis.db.cache;

    /**
     * 缓存接口
     *
     */
public interface ICache {

    <T> T get(String key, Object id);

    void put(String key, Object id, Object model);

    void remove(String key, Object id);

    void removeAll(String key);
}
