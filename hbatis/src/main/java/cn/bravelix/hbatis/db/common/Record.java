/*
 * Ordered column-to-value map of one row: set replaces an existing column's value in place, and
 * get casts unchecked to the type the caller assigns.
 */
package cn.bravelix.hbatis.db.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row: column label -> value, in select order.
 */
public class Record {

	private final Map<String, Object> columns = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(String column) {
		return (T) columns.get(column);
	}

	public Record set(String column, Object value) {
		columns.put(column, value);
		return this;
	}

	public Map<String, Object> getColumns() {
		return columns;
	}
}
