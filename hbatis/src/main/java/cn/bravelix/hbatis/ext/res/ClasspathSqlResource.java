/*
 * Loads SQL text through the thread's context class loader and keeps it in one static map shared
 * by all instances. Each path is read once, until clear() empties the map.
 */
package cn.bravelix.hbatis.ext.res;

import cn.bravelix.hbatis.exception.HbatisException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * classpath下的sql文件, 读取后缓存
 */
public class ClasspathSqlResource implements SqlResource {

	private static final Map<String, String> CACHE = new ConcurrentHashMap<String, String>();

	private final String path;

	/**
	 * One leading slash is dropped, so "/sql/a.sql" and "sql/a.sql" map to the same path and the
	 * same cache entry.
	 */
	public ClasspathSqlResource(String path) {
		// classpath路径不以"/"开头
		this.path = path.startsWith("/") ? path.substring(1) : path;
	}

	@Override
	public SqlResourceType getSqlResourceType() {
		return SqlResourceType.CLASSPATH;
	}

	@Override
	public String getSqlResource() {
		// When read throws, computeIfAbsent stores nothing, so a missing file is looked up again
		// on the next call.
		return CACHE.computeIfAbsent(path, ClasspathSqlResource::read);
	}

	private static String read(String path) {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new HbatisException("sql resource not found: " + path);
			}
			// The bytes are always decoded as UTF-8, whatever the platform charset is.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new HbatisException("read sql resource error: " + path, e);
		}
	}

	/**
	 * 清空缓存
	 */
	public static void clear() {
		CACHE.clear();
	}
}
