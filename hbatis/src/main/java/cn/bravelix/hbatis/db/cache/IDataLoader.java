package cn.bravelix.hbatis.db.cache;

/**
 * a provider for cache, use to query data from db or other
 * 
 *
 */
public interface IDataLoader {

	/**
	 * Runs the real query when the cache must supply data; callers cast the result.
	 */
	Object load();

}
