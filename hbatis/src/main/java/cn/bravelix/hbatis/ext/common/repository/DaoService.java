/*
 * Declares the data-access contract that DAO services offer on top of FluentSqlSupport, as method
 * signatures only. The calls fall into families: datasource and dialect lookup; callbacks,
 * transactions and schema checks; object CRUD keyed by primary key, a number value or field/value
 * Pair lists; object, Record and Page queries, most with a WithCache twin; batches; and statements
 * given either as native SQL or as ClasspathSqlResource templates with a Map of named parameters.
 * Many names come in overload sets that differ only by whether params, a column list, a page size
 * or a justQueryActive flag is passed.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.db.common.Callable;
import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.ITransaction;
import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.db.dialect.Dialect;
import cn.bravelix.hbatis.ext.model.GenericModel;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.Ret;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Implementations must supply FluentSqlSupport's members as well as everything declared here.
 */
public interface DaoService extends FluentSqlSupport {
	
	/**
	 * No setter is declared, so how the datasource is chosen is left to the implementation.
	 */
	public String getDatasourceName();
	
	Dialect getDialect();
	
	/**
	 * The callback's result type passes straight through as the return type.
	 */
	public <T> T call(Callable<T> callable);
	
	<T> FS<T> createFS(Class<T> clazz);
	 
	<T> List<T> queryObject(String sql, Class<T> clz, Object... params);
	
	<T> List<T> queryObjectWithCache(final String sql, final Class<T> clz, final Object... params);
	
	<T> T queryFirstObject(final String sql, final Class<T> clz, final Object... params);
	
	<T> T queryFirstObjectWithCache(final String sql, final Class<T> clz, final Object... params);
	
	/**
	 * The distinct WithSql name matters: if this were queryRecords(String, Object...), a call
	 * passing one Map would resolve to the Map overload in Java's first, non-varargs phase, and be
	 * treated as named parameters instead of a single positional value.
	 */
	List<Record> queryRecordsWithSql(final String sql, final Object... params);
	
	/**
	 * Single-record counterpart of queryRecordsWithSql, taking the same positional varargs.
	 */
	Record queryRecordWithSql(final String sql, final Object... params);
	
	/**
	 * Positional-varargs update, named apart from update(String, Map) for the same overload
	 * reason.
	 */
	int updateWithSql(final String nativeSql, final Object... params);
	
	/**
	 * Reports only success as a boolean. transactionWithReturn takes the same ITransaction but
	 * returns a Ret.
	 */
	public boolean transaction(ITransaction transactions);
	
	public Ret transactionWithReturn(ITransaction transactions);
	
	/**
	 * Takes complete statements with no parameters and reports a single boolean for the whole
	 * list.
	 */
	public boolean executeLargeUpdate(List<String> exeSqlList);
	
	/**
	 * The schema is passed separately from the table name, so a caller must not qualify the table
	 * itself.
	 */
	public boolean existTable(String schema, String table);
	
	public boolean existTableColumn(String schema, String table, String column);
	
	/**
	 * 根据Pojo中的Pk更新单表pojo中的属性值
	 */
	<T> int update(final T t);
	
	/**
	 * 根据Pojo中的Pk更新单表pojo中的属性值
	 */
	<T> int updateObject(final T t);

	/**
	 * 删除对象
	 * @param t
	 */
	<T> int delete(final T t);
	
	/**
	 * 根据Pk删除
	 * @param pkValue
	 */
	<T> int deleteByPk(final Object pkValue, final Class<T> clz);
	
	<T> int delete(List<Pair> pairs, Class<T> clazz);
	
	/**
	 * 根据Pk删除
	 * @param pkValue
	 */
	<T> int deleteObjectByPk(final Object pkValue, final Class<T> clz);
	
	<T> int deleteObject(List<Pair> pairs, Class<T> clazz);
	
	
	/**
	 * 根据Class转化为object的Tablename,以及pkValue,查询出当前对象并·返回
	 *
	 */
	<T> T get(final Object pkValue, final Class<T> clz);
	
	/**
	 * 根据Class转化为object的Tablename,以及pkValue,查询出当前对象并·返回
	 *
	 */
	<T> T get(final Object pkValue, final Class<T> clz, String[] columns);
	
	<T> T get(Object pkValue, Class<T> clz, String[] columns, boolean justQueryActive);
	
	/**
	 * 根据Class转化为object的Tablename,以及pkValue,查询出当前对象并·返回
	 *
	 */
	<T> T get(final Object pkValue, final Class<T> clz, boolean justQueryActive);

	/**
	 * 根据model clz主键值获取model object
	 */
	<T> T getObject(final Object pkValue, final Class<T> clz);
	
	/**
	 * 根据model clz中的number获取model object，
	 */
	<T> T getByNumber(final String number, final Class<T> clz);
	
	<T> T getByField(final Pair field, final Class<T> clz);
	
	<T> List<T> getByField(List<Pair> fields, Class<T> clz);
	
	<T> T getObjectByNumber(final String number, final Class<T> clz);
	
	/**
	 * 查询多个字段
	 */
	<T> List<T> getObjectByField(final List<Pair> fields, final Class<T> clz);
	<T> List<T> getObjectByField(final List<Pair> fields, final Class<T> clz, final String[] columns);
	
	<T> Record getRecordByField(final Pair field, final Class<T> clz);
	<T> Record getRecordByField(final List<Pair> fields, final Class<T> clz);
	<T> List<Record> getRecordsByField(final List<Pair> fields, final Class<T> clz);
	<T> List<Record> getRecordsByField(final List<Pair> fields, final Class<T> clz, final String[] columns);
	
	<T> List<T> getObjectByField(final List<Pair> fields, final Class<T> clz, boolean justQueryActive);
	<T> List<T> getObjectByField(final List<Pair> fields, final Class<T> clz, final String[] columns,boolean justQueryActive);
	<T> List<Record> getRecordsByField(final List<Pair> fields, final Class<T> clz, final String[] columns,boolean justQueryActive);
	
	<T> T getObjectByField(final Pair field, final Class<T> clz);
	
	<T extends GenericModel> T add(final T t);
	
	<T> Ret addWithRet(final T t);
	
	<T> boolean justAdd(final T t);
	
	/**
	 * Raw-SQL insert with positional varargs. It returns a plain Object, while addObject returns
	 * Serializable.
	 */
	Object insert(String insertSql, final Object... params);
	
	/**
	 * 根据Pojo中的Pk新增单表pojo中的属性值
	 * @param t
	 */
	<T> Serializable addObject(final T t);
	
	<T> List<Object> batchAddObject(List<T> objects);

	<T> boolean justBatchAddObject(List<T> objects);
	
	<T> boolean justAddObject(final T t);
	
	<T> List<T> query(Class<T> clz);
	
	<T> List<T> querySqlList(final String nativeSql, final Class<T> clz, final Object... params);

	<T> T querySqlFirst(final String nativeSql, final Class<T> clz, final Object... params);

	/**
	 * 分页查询（不带缓存） 根据模型表自动查询
	 * @param clz
	 * @param pageNo
	 * @param pageSize
	 */
	<T> Page<T> queryPage(Class<T> clz, int pageNo, int pageSize);
	
	<T> Page<T> queryPage(Class<T> clz, int pageNo);
	
	<T> Page<T> queryPage(String sql, int pageNo, int pageSize, Class<T> clz, Object... params);
	
	/**
	 * 分页查询 根据模型表自动查询返回Record结果集
	 * @param clz
	 * @param pageNo
	 * @param pageSize
	 */
	<T> Page<Record> queryPageRecords(Class<T> clz, int pageNo, int pageSize);
	
	/**
	 * 分页查询 根据模型表自动查询返回Record结果集
	 * @param clz
	 * @param pageNo
	 */
	<T> Page<Record> queryPageRecords(Class<T> clz, int pageNo);
	
	/**
	 * 分页查询 返回Record结果集
	 * @param nativeSql
	 * @param pageNo
	 * @param pageSize
	 * @param params
	 */
	<T> Page<Record> queryPageRecords(String nativeSql, int pageNo, int pageSize, Object... params);
	
	<T> List<T> queryWithCache(Class<T> clz);
	
	<T> List<T> querySqlListWithCache(final String nativeSql, final Class<T> clz, final Object... params);
	
	<T> T querySqlFirstWithCache(final String nativeSql, final Class<T> clz, final Object... params);
	
	/**
	 * Cached Record query over native SQL with positional varargs.
	 */
	List<Record> querySqlRecordsWithCache(final String nativeSql, final Object... params);
	
	/**
	 * Each list entry is a full statement with no parameters.
	 */
	public int[] batch(final List<String> sqlList);
	
	/**
	 * One statement executed once per inner array of paramList. Each row supplies one execution's
	 * values.
	 */
	public int[] batch(final String sql, final Object[][] paramList);
	
	/**
	 * Same as the two-argument form, with the caller choosing batchSize.
	 */
	public int[] batch(final String sql, final Object[][] paramList, int batchSize);
	
	public int[] batch(final List<String> sqlList, int batchSize);
	
	/**
	 * The String-only form carries no parameters at all.
	 */
	int update(final String nativeSql);
	
	/**
	 * Returns Object, so callers must cast whatever key value comes back.
	 */
	Object updateWithReturnPk(final String nativeSql, Map<String, Object>params);
	
	/**
	 * Template counterpart of the raw-SQL updateWithReturnPk just above.
	 */
	Object updateWithReturnPk(ClasspathSqlResource resource,
			Map<String, Object> params);
	
	/**
	 * Returns a boolean where the update overloads return a row count.
	 */
	boolean execute(final String nativeSql);
	
	boolean execute(final String nativeSql, Map<String, Object>params);
	
	boolean execute(ClasspathSqlResource resource, Map<String, Object> params);

	/**
	 * Named-parameter update. The positional form is updateWithSql.
	 */
	int update(final String nativeSql, Map<String, Object> params);
	
	int update(ClasspathSqlResource resource, Map<String, Object> params);
	 
	int delete(final String nativeSql, Map<String, Object> params);
	
	/**
	 * Template-based delete returning a count, paired with delete(String, Map) above.
	 */
	int delete(ClasspathSqlResource resource, Map<String, Object> params);
	
	int delete(final String nativeSql);
	
	<T> List<T> queryList(final String nativeSql, Map<String,Object> params, Class<T> clz);
	
	<T> List<T> queryList(ClasspathSqlResource resource, Map<String,Object> params, Class<T> clz);
	
	<T> T queryFirst(final String nativeSql, Map<String, Object> params, Class<T> clz);
	
	<T> T queryFirst(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz);
	
	<T> List<T> queryList(final String nativeSql, Class<T> clz);
	
	<T> T queryFirst(final String nativeSql, Class<T> clz);
	
	<T> List<T> queryObjectList(final String nativeSql, Map<String, Object> params, Class<T> clz);
	
	<T> List<T> queryObjectListWithCache(final String nativeSql, Map<String, Object> params, Class<T> clz);
	
	<T> T queryFirstObject(final String nativeSql, Map<String, Object> params, Class<T> clz);
	
	<T> T queryFirstObjectWithCache(final String nativeSql, Map<String, Object> params, Class<T> clz);

	// 支持Map传参查询 注意: 语法必须为 select  x,y,z from xxx where x = :xx 如果xx没找到则抛异常 like （x like :xx) 需要参数的人工加 "%",如果有重复的参数名 使用:xx1,xx2
	Record queryRecord(final String nativeSql, Map<String, Object> params);
	
	/**
	 * Template counterpart of queryRecord(String, Map). The SQL comes from a ClasspathSqlResource
	 * instead of a literal.
	 */
	Record queryRecord(ClasspathSqlResource resource, Map<String, Object> params);
	
	/**
	 * Parameterless single-record query.
	 */
	Record queryRecord(final String nativeSql);
	
	List<Record> queryRecords(final String nativeSql, Map<String,Object> params);
	
	/**
	 * Template form of queryRecords(String, Map).
	 */
	List<Record> queryRecords(ClasspathSqlResource resource, Map<String,Object> params);
	
	/**
	 * Parameterless form, so the SQL must contain no placeholders needing values.
	 */
	List<Record> queryRecords(final String nativeSql);
	
	<T> Page<T> queryPage(String nativeSql, int pageNo, int pageSize, Map<String, Object> params, Class<T> clz);
	
	<T> Page<T> queryPage(String nativeSql, int pageNo, Map<String, Object> params, Class<T> clz);
	
	<T> Page<T> queryPage(String sql, int pageNo, Class<T> clz);
	
	<T> Page<T> queryPage(String sql, int pageNo, int pageSize, Class<T> clz);
	
	/**
	 * Unlike the generic queryPageRecords overloads above, these declare no type parameter, since
	 * the page element is always Record.
	 */
	Page<Record> queryPageRecords(String sql, int pageNo, int pageSize, Map<String, Object> params);
	
	Page<Record> queryPageRecords(String sql, int pageNo, Map<String, Object> params);
	
	/**
	 * The shortest overload takes neither a page size nor params.
	 */
	Page<Record> queryPageRecords(String sql, int pageNo);
	
	Page<Record> queryPageRecords(String sql, int pageNo, int pageSize);
	
	<T> List<T> queryListWithCache(final String nativeSql, Map<String, Object> params, Class<T> clz);
	
	<T> List<T> queryListWithCache(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz);
	
	<T> T queryFirstWithCache(final String nativeSql, Map<String, Object> params, Class<T> clz);
	
	<T> T queryFirstWithCache(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz);
	
	<T> List<T> queryListWithCache(final String nativeSql, Class<T> clz);
	
	<T> T queryFirstWithCache(final String nativeSql, Class<T> clz);
	
	// 支持Map传参查询 注意: 语法必须为 select  x,y,z from xxx where x = :xx 如果xx没找到则抛异常 like （x like :xx) 需要参数的人工加 "%",如果有重复的参数名 使用:xx1,xx2
	Record queryRecordWithCache(final String nativeSql, Map<String, Object> params);
	
	/**
	 * Cached counterpart of queryRecord(ClasspathSqlResource, Map).
	 */
	Record queryRecordWithCache(ClasspathSqlResource resource, Map<String, Object> params);
	
	Record queryRecordWithCache(final String nativeSql);
	
	/**
	 * Cached list form taking named parameters in a Map.
	 */
	List<Record> queryRecordsWithCache(final String nativeSql, Map<String,Object> params);
	
	List<Record> queryRecordsWithCache(ClasspathSqlResource resource, Map<String,Object> params);
	
	
	/**
	 * Cached, parameterless list query. It mirrors queryRecords(String) above.
	 */
	List<Record> queryRecordsWithCache(final String nativeSql);

}
