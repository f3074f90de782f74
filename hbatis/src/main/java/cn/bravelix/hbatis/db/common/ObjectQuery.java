package cn.bravelix.hbatis.db.common;

import java.util.List;

/**
 * instance by Object.Class
 */
public interface ObjectQuery {

	<T> List<T> queryObject(final String sql, final Class<T> clz, final Object... params);

	<T> T queryFirstObject(final String sql, final Class<T> clz, final Object... params);

}
