package cn.bravelix.hbatis.db.cache;

import java.util.Arrays;

/**
 * Cache key of a query: its prefix, SQL and parameter values.
 */
public class CacheKeyGenerator {

	public static String generateCacheKey(String prefix, String sql, Object[] params) {
		StringBuilder key = new StringBuilder();
		append(key, prefix);
		append(key, sql);
		append(key, params);
		return key.toString();
	}

	// each value as its type, the length of its text and the text, so different values never share a key
	private static void append(StringBuilder key, Object value) {
		if (value instanceof Object[]) {
			key.append('[').append(((Object[]) value).length);
			for (Object item : (Object[]) value) {
				append(key, item);
			}
			return;
		}
		String text = Arrays.deepToString(new Object[] { value });
		key.append(value == null ? "null" : value.getClass().getName()).append('#').append(text.length()).append(':').append(text);
	}
}
