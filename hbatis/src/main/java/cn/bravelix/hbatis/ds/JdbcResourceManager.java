/*
 * A single process-wide registry of DataSourceWrapper by name, kept in a ConcurrentHashMap. Every
 * method first maps a null name to DEFAULT_JDBC_RESOURCE_NAME.
 */
package cn.bravelix.hbatis.ds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered data sources by name; a null name is the default one.
 */
public class JdbcResourceManager {

	public static final String DEFAULT_JDBC_RESOURCE_NAME = "_hbatis_default_jdbc_resource";

	private static final JdbcResourceManager ME = new JdbcResourceManager();

	private final Map<String, DataSourceWrapper> resources = new ConcurrentHashMap<>();

	public static JdbcResourceManager get() {
		return ME;
	}

	/**
	 * Registering under null and under DEFAULT_JDBC_RESOURCE_NAME uses the same key, so one
	 * registration replaces the other.
	 */
	private static String nameOf(String name) {
		return name == null ? DEFAULT_JDBC_RESOURCE_NAME : name;
	}

	public void add(String name, DataSourceWrapper dataSourceWrapper) {
		resources.put(nameOf(name), dataSourceWrapper);
	}

	public DataSourceWrapper get(String name) {
		return resources.get(nameOf(name));
	}

	public DataSourceWrapper remove(String name) {
		return resources.remove(nameOf(name));
	}

	/**
	 * null until the default data source is registered.
	 */
	public String getDefaultJdbcResourceName() {
		return resources.containsKey(DEFAULT_JDBC_RESOURCE_NAME) ? DEFAULT_JDBC_RESOURCE_NAME : null;
	}
}
