package cn.bravelix.hbatis.db.common;

import java.io.Serializable;

/**
 * Object relation mapping
 * 
 */
public interface DbMapper extends MapperQuery, ObjectQuery {

	<T> int update(T entity);

	<T> Serializable save(T entity);

	<T> int delete(T entity);

}
