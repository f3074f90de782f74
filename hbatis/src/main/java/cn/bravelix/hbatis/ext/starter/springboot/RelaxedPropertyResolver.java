/*
 * Adds a fixed prefix to every key before reading Spring's Environment, and can gather all
 * properties under a sub-prefix into a map.
 */
package cn.bravelix.hbatis.ext.starter.springboot;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * 按前缀读取Environment中的配置
 */
public class RelaxedPropertyResolver {

	private final Environment env;
	private final String prefix;

	public RelaxedPropertyResolver(Environment env, String prefix) {
		this.env = env;
		this.prefix = prefix;
	}

	public String getProperty(String key) {
		return env.getProperty(prefix + key);
	}

	public String getProperty(String key, String defaultValue) {
		return env.getProperty(prefix + key, defaultValue);
	}

	public <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return env.getProperty(prefix + key, targetType, defaultValue);
	}

	/**
	 * 前缀(prefix + keyPrefix)下的全部配置, key 去掉前缀
	 */
	public Map<String, Object> getSubProperties(String keyPrefix) {
		String start = prefix + keyPrefix;
		Map<String, Object> subProperties = new HashMap<>();
		// This cast needs a ConfigurableEnvironment; any other Environment fails with
		// ClassCastException. Only enumerable sources are scanned for names.
		for (PropertySource<?> source : ((ConfigurableEnvironment) env).getPropertySources()) {
			if (source instanceof EnumerablePropertySource) {
				for (String name : ((EnumerablePropertySource<?>) source).getPropertyNames()) {
					if (name.startsWith(start)) {
						// The value always comes from env.getProperty, so it follows Spring's
						// source precedence rather than the source being scanned. Values are
						// Strings. Example: prefix "hbatis.", keyPrefix "ds." and property
						// "hbatis.ds.url" give the key "url".
						subProperties.putIfAbsent(name.substring(start.length()), env.getProperty(name));
					}
				}
			}
		}
		return subProperties;
	}
}
