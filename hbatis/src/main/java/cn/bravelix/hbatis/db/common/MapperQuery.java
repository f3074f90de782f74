package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.db.mapper.QueryMapper;

import java.util.List;

/**
 * 数据库表以及对象映射查询
 */
public interface MapperQuery {

	<T> List<T> query(final String sql, final QueryMapper<T> mapper, final Object... params);

	<T> T queryFirst(final String sql, final QueryMapper<T> mapper, final Object... params);

}
