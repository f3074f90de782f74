/*
 * Reads Properties under a fixed key prefix: each lookup prepends the prefix to the key, and
 * getSubProperties gathers every entry under prefix plus a further part, with that combined start
 * cut off the keys.
 */
package cn.bravelix.hbatis.common.starter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 按前缀读取Properties中的配置
 */
public class RelaxedPropertyResolver {

    private final Properties properties;
    private final String prefix;

    public RelaxedPropertyResolver(Properties properties, String prefix) {
        this.properties = properties;
        this.prefix = prefix;
    }

    public String getProperty(String key) {
        return properties.getProperty(prefix + key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(prefix + key, defaultValue);
    }

    /**
     * 前缀(prefix + keyPrefix)下的全部配置, key 去掉前缀
     */
    public Map<String, Object> getSubProperties(String keyPrefix) {
        String start = prefix + keyPrefix;
        Map<String, Object> subProperties = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(start)) {
                // Example: prefix "hbatis.", keyPrefix "ds." turns "hbatis.ds.url" into key "url".
                // stringPropertyNames also includes keys from the defaults of the Properties.
                subProperties.put(name.substring(start.length()), properties.getProperty(name));
            }
        }
        return subProperties;
    }
}
