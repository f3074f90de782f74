/*
 * Declares builders that turn entity objects, field tuple lists or classes into SQL, mostly
 * returned as a Tuple.
 */
package cn.bravelix.hbatis.db.mapper.sql;

import cn.bravelix.hbatis.kit.Tuple;

import java.util.List;

public interface SqlBuilder {

    Tuple buildPaginatorSql(String sql, int limit, int offset);

    <T> Tuple buildDeleteSQL(T entity);

    <T> Tuple buildInsertSQL(T entity);

    <T> Tuple buildUpdateSQL(T entity);

    Tuple buildDeleteByFieldSQL(List<Tuple> tupleList, Class<?> clazz);

    Tuple buildQueryByFieldSQL(List<Tuple> tupleList, Class<?> clazz);

    /**
     * Unlike the other builders, this one returns its SQL as a plain String.
     */
    String buildSimpleQuery(Class<?> clazz);
}
