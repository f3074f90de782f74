/*
 * Raw SQL reads with positional parameters, returning rows as Record, Object arrays or column
 * maps, either every row or only the first.
 */
package cn.bravelix.hbatis.db.common;

import java.util.List;
import java.util.Map;

/**
 * Database query based on SQL
 * 
 *
 */
public interface DbQuery {

	Record queryFirstRecord(String sql, Object... params);

	List<Record> queryRecords(String sql, Object... params);

	List<Object[]> query(String sql, Object... params);

	List<Map<String, Object>> queryMap(String sql, Object... params);

	Object[] queryFirst(String sql, Object... params);

	Map<String, Object> queryFirstMap(String sql, Object... params);

}
