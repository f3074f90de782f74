/*
 * A functional interface: ModelBuilder.buildQueryMapper supplies lambdas of it, one per result
 * class.
 */
package cn.bravelix.hbatis.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 将结果集的当前行映射为对象, 游标由调用方移动
 */
public interface QueryMapper<T> {
	T map(ResultSet rs) throws SQLException;
}
