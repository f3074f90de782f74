package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.db.cache.CacheQuery;
import cn.bravelix.hbatis.db.dialect.Dialect;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;

import java.util.List;
import java.util.Map;

/**
 * interface service, prime for database Operation, while support annotation manage external SQL resources
 * 
 *
 */
public interface HbatisService extends DbMapper,DbOper {

	/**
	 * Returns a service for the named data source; getDatasourceName reports which one a service
	 * targets.
	 */
	HbatisService use(String datasourceName);

	String getDatasourceName();

	/**
	 * dialect class can be instale or regiest
	 * 
	 * @return
	 */
	Dialect getDialect();

	/**
	 * with cache option, if has config cache manager
	 * 
	 * @return
	 */
	CacheQuery withCache();

	/*
	 * =================== transaction context
	 * =============================================
	 */

	/**
	 * caution: on this method,can't call transaction
	 * 
	 * @param callable
	 * @return db context
	 */
	<T> T call(Callable<T> callable);

	/* ================================= sql resource api ===================================== */

	List<Map<String, Object>> queryForMapList(ClasspathSqlResource sqlResource, Map<String, Object> params);

	/**
	 * These resource reads parse the classpath SQL with the named params before running it. Unlike
	 * withCache, they are not described as cached.
	 */
	List<Record> queryForRecords(ClasspathSqlResource sqlResource, Map<String, Object> params);

	Record queryFirstRecord(ClasspathSqlResource sqlResource, Map<String, Object> params);

	List<Object[]> queryObjectArrayList(ClasspathSqlResource sqlResource, Map<String, Object> params);

	Object[] queryFirstObjectArray(ClasspathSqlResource sqlResource, Map<String, Object> params);

	Map<String, Object> queryFirstForMap(ClasspathSqlResource sqlResource, Map<String, Object> params);

	<T> List<T> query(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

	<T> List<T> queryObjectList(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

	<T> T queryFirstObject(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

	<T> T queryFirst(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

	/**
	 * Resource writes go to the database. Entries cached through withCache are not refreshed by
	 * them.
	 */
	int update(ClasspathSqlResource sqlResource, Map<String, Object> params);

	boolean execute(ClasspathSqlResource sqlResource, Map<String, Object> params);

	int delete(ClasspathSqlResource sqlResource, Map<String, Object> params);

	/**
	 * Returns Object, unlike the Serializable key that save(String, ...) gives.
	 */
	Object save(ClasspathSqlResource sqlResource, Map<String, Object> params);

}
