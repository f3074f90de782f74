/*
 * Declares the operations that run a fluent SQL (FS) object. They cover row queries, single-column
 * queries typed by the first selected field, first-row and cached variants, and paged queries,
 * plus update, delete, count and insert.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.Page;

import java.io.Serializable;
import java.util.List;

/**
 * fluent sql(FS) 查询与更新
 */
public interface FluentSqlSupport {

	<T> List<T> query(FS<T> fluentSql);

	/**
	 * 单字段查询, 返回类型为首个选择字段的类型
	 */
	<T, R> List<R> queryObject(FS<T> fluentSql);

	<T> List<T> queryWithCache(FS<T> fluentSql);

	<T> T queryFirst(FS<T> fluentSql);

	<T> T queryFirstWithCache(FS<T> fluentSql);

	<T, R> R queryFirstObject(FS<T> fluentSql);

	int update(FS<?> fluentSql);

	int delete(FS<?> fluentSql);

	int count(FS<?> fluentSql);

	Serializable insert(FS<?> fluentSql);

	<T> Page<T> queryPage(FS<T> fluentSql, int pageNumber, int pageSize);

}
