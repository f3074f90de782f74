package cn.bravelix.hbatis.db.cache;

import java.util.Arrays;

/**
 * Cache key of a query: its prefix, SQL and parameter values.
 */
public class CacheKeyGenerator {

	public static String generateCacheKey(String prefix, String sql, Object[] params) {
		return prefix + ":" + sql + ":" + Arrays.deepToString(params);
	}
}
