/*
 * Loads attribute=column properties files through the thread's context class loader. The enum
 * singleton caches each file by resource path in a concurrent map.
 */
package cn.bravelix.hbatis.db.mapper;

import cn.bravelix.hbatis.exception.HbatisException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * classpath 下的属性-字段映射文件(attribute=column), 读取后缓存
 */
public enum MappingFileManager {
	ME;

	private Map<String, Properties> cached = new ConcurrentHashMap<String, Properties>();

	public static MappingFileManager get() {
		return ME;
	}

	public Properties getMappingFile(String resource) {
		// A load that throws leaves no cache entry, so a later call for the same resource tries
		// again.
		return cached.computeIfAbsent(resource, MappingFileManager::load);
	}

	private static Properties load(String resource) {
		Properties p = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new HbatisException("mapping file not found:" + resource);
			}
			// A UTF-8 reader keeps non-ASCII names intact; the byte-stream Properties.load would
			// read them as ISO-8859-1.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new HbatisException("read mapping file error:" + resource, e);
		}
		return p;
	}
}
