package cn.bravelix.hbatis.db.cache;

/**
 * Holds the cache kit of the program; a cache plugin sets it when it starts.
 */
public class CacheKitManager {

	/**
	 * until a cache plugin starts: not inited, so queries go to the database
	 */
	private static final ICacheKit NO_CACHE = new ICacheKit() {
		@Override
		public boolean isInited() {
			return false;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String cacheKey, IDataLoader provider) {
			return (T) provider.load();
		}
	};

	private static volatile ICacheKit cacheKit = NO_CACHE;

	public static ICacheKit get() {
		return cacheKit;
	}

	public static void set(ICacheKit kit) {
		cacheKit = kit;
	}
}
