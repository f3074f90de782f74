package cn.bravelix.hbatis.db.cache;

/**
 * customise data cache,
 * 
 *
 */
public interface ICacheKit {

	static final String DEFAULT_CACHENAME = "hbatis_default_cache";

	/**
	 * Returns what CacheKitManager holds; DefaultCacheQuery calls this once in its constructor.
	 */
	static ICacheKit create() {
		return CacheKitManager.get();
	};

	/**
	 * check cache is inited
	 * 
	 * @return
	 */
	boolean isInited();

	/**
	 * get data from cache or from data provider
	 * 
	 * @param cacheKey
	 * @param provider
	 * @return
	 */
	<T> T get(String cacheKey, IDataLoader provider);

}
