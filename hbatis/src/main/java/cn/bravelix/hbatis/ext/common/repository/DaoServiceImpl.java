/*
 * Implements DaoService on top of an HbatisService bound to one named data source. Each operation
 * resolves the service and its Dialect again. The SQL comes from the dialect (by key, by field,
 * simple select or fluent FS), from :name templates rewritten by parseNamedSql, or from classpath
 * resources passed straight to the service, and execution is then delegated. Paging runs two
 * statements: a count over the query wrapped as a subquery, then the dialect's paged form with its
 * extra parameters appended. addWithRet, justAdd and justBatchAddObject turn save failures into an
 * error Ret or false; the other methods let exceptions propagate.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.db.common.Callable;
import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.HbatisService;
import cn.bravelix.hbatis.db.common.ITransaction;
import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.db.common.fs.MysqlFS;
import cn.bravelix.hbatis.db.common.fs.SqlserverFS;
import cn.bravelix.hbatis.db.dialect.Dialect;
import cn.bravelix.hbatis.db.dialect.MysqlDialect;
import cn.bravelix.hbatis.db.dialect.SqlserverDialect;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.QueryMapper;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.model.GenericModel;
import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.Ret;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call looks up the hbatis service again and switches it to this service's data source.
 */
public class DaoServiceImpl implements DaoService {

	/**
	 * Page size used by the queryPage and queryPageRecords overloads that take no size argument.
	 */
	private static final int DEFAULT_PAGE_SIZE = 10;

	// 引号内的文本原样保留, 其外的 :name 为命名参数
	private static final Pattern NAMED_PARAM = Pattern.compile("'[^']*'|:(\\w+)");

	/**
	 * Passed to HbatisService.use on every call; it never changes after construction.
	 */
	private final String datasourceName;

	public DaoServiceImpl(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	private HbatisService service() {
		// The result is not kept in a field, so every DaoService method starts from a fresh lookup
		// through HbatisServiceManager.
		return HbatisServiceManager.getHbatisService().use(datasourceName);
	}

	@Override
	public String getDatasourceName() {
		return datasourceName;
	}

	@Override
	public Dialect getDialect() {
		return service().getDialect();
	}

	@Override
	public <T> T call(Callable<T> callable) {
		return service().call(callable);
	}

	@Override
	public <T> FS<T> createFS(Class<T> clazz) {
		// instanceof also matches subclasses of these dialects. Oracle, and any other dialect,
		// gets a plain FS initialised with the class.
		Dialect dialect = getDialect();
		if (dialect instanceof MysqlDialect)
			return MysqlFS.of(clazz);
		if (dialect instanceof SqlserverDialect)
			return SqlserverFS.of(clazz);
		return new FS<T>().init(clazz);
	}

	// ================= 命名参数 :name ===============================

	/**
	 * 将 :name 替换为 ?, 按出现顺序取值; 参数名不在 params 中时抛异常
	 */
	private Tuple parseNamedSql(String nativeSql, Map<String, Object> params) {
		List<Object> values = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		// The alternation tries a quoted literal first, so a ":x" inside quotes is copied
		// unchanged. Example: "where a = :a and b = ':b'" with a=1 gives "where a = ? and b =
		// ':b'" and [1].
		Matcher m = NAMED_PARAM.matcher(nativeSql);
		while (m.find()) {
			String name = m.group(1);
			if (name == null) {
				// quoteReplacement keeps "$" and backslashes in a literal from being read as group
				// references.
				m.appendReplacement(sql, Matcher.quoteReplacement(m.group()));
				continue;
			}
			// A key present with a null value is accepted and bound as null. A missing key throws,
			// and so does a null map when the SQL contains any :name.
			if (params == null || !params.containsKey(name))
				throw new HbatisException("parameter :" + name + " not found");
			// Values follow the order of appearance, so a name used twice is added twice.
			values.add(params.get(name));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		return Tuple.apply(sql.toString(), values.toArray());
	}

	// ================= 分页 ===============================

	private <R> Page<R> paginate(String sql, int pageNo, int pageSize, Object[] params,
			BiFunction<String, Object[], List<R>> rowQuery) {
		// 计数不用末尾(无参数)的 ORDER BY: SQL Server 的子查询不允许
		String upper = sql.toUpperCase();
		// Only the last ORDER BY is cut, and only when it is not at position 0 and neither ")" nor
		// "?" follows it. An ORDER BY inside a subquery, or one with bound parameters, therefore
		// stays in place.
		int orderBy = upper.lastIndexOf("ORDER BY");
		String countSql = orderBy > 0 && upper.substring(orderBy).matches("[^)?]*") ? sql.substring(0, orderBy) : sql;
		// The same params fit the count because only text without parameters was removed. The
		// derived table gets an alias because MySQL and SQL Server require one.
		Object[] countRow = service().queryFirst("select count(*) from (" + countSql + ") hbatis_count_t", params);
		long totalRow = ((Number) countRow[0]).longValue();
		// Ceiling division: 25 rows at size 10 give (25 + 9) / 10 = 3 pages. pageSize must be
		// positive, or this divides by zero.
		int totalPage = (int) ((totalRow + pageSize - 1) / pageSize);

		Tuple pt = getDialect().buildPaginatorSql(sql, pageNo, pageSize);
		Object[] extra = pt.get(1);
		// In the MySQL, Oracle and SQL Server forms, the paging placeholders come after those of
		// the original query, so their values are appended after the caller's. MySQL page 2 of 10
		// with params [x] binds [x, 10, 10].
		Object[] all = new Object[params.length + extra.length];
		System.arraycopy(params, 0, all, 0, params.length);
		System.arraycopy(extra, 0, all, params.length, extra.length);
		List<R> list = rowQuery.apply(pt.get(0), all);
		// totalRow is narrowed to int for Page.
		return new Page<>(list, pageNo, pageSize, totalPage, (int) totalRow);
	}

	private <T> Page<T> paginate(String sql, int pageNo, int pageSize, Object[] params, Class<T> clz) {
		// The mapper is resolved once and reused by the paged query.
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return paginate(sql, pageNo, pageSize, params, (pagedSql, all) -> service().query(pagedSql, mapper, all));
	}

	private Page<Record> paginateRecords(String sql, int pageNo, int pageSize, Object[] params) {
		return paginate(sql, pageNo, pageSize, params, (pagedSql, all) -> service().queryRecords(pagedSql, all));
	}

	// ================= 按字段查询 ===============================

	private static String getPkName(Class<?> clz) {
		// Gives the key attribute name, which the dialect later turns into a quoted column.
		return Dialect.primaryKey(ModelBuilder.getModelFabric(clz));
	}

	private Tuple buildQueryByField(List<Pair> fields, Class<?> clz, String[] columns, boolean justQueryActive) {
		List<Pair> pairs = fields;
		if (justQueryActive) {
			// The caller's list is copied before active = true is added, so the caller's list is
			// left unchanged. The model's mapping for "active" is used if it has one; otherwise
			// the name itself is the column.
			pairs = new ArrayList<>(fields);
			pairs.add(Pair.of("active", true));
		}
		return getDialect().buildQueryByFieldSQL(pairs, clz, columns);
	}

	private <T> List<T> queryByField(List<Pair> fields, Class<T> clz, String[] columns, boolean justQueryActive) {
		Tuple tp = buildQueryByField(fields, clz, columns, justQueryActive);
		// Index 0 holds the SQL and index 1 the parameter array built by the dialect's where
		// clause.
		return service().query(tp.get(0), ModelBuilder.buildQueryMapper(clz), (Object[]) tp.get(1));
	}

	private List<Record> queryRecordsByField(List<Pair> fields, Class<?> clz, String[] columns, boolean justQueryActive) {
		Tuple tp = buildQueryByField(fields, clz, columns, justQueryActive);
		return service().queryRecords(tp.get(0), (Object[]) tp.get(1));
	}

	private static <E> E first(List<E> list) {
		// Null or empty gives null, and later rows are ignored. The by-key lookups that use this
		// add no row limit to their query.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	// ================= DaoService ===============================

	@Override
	public <T> List<T> queryObject(String sql, Class<T> clz, Object... params) {
		return service().queryObject(sql, clz, params);
	}

	@Override
	public <T> List<T> queryObjectWithCache(String sql, Class<T> clz, Object... params) {
		// The WithCache variants differ only in calling withCache() on the resolved service before
		// running the same query.
		return service().withCache().queryObject(sql, clz, params);
	}

	@Override
	public <T> T queryFirstObject(String sql, Class<T> clz, Object... params) {
		return service().queryFirstObject(sql, clz, params);
	}

	@Override
	public <T> T queryFirstObjectWithCache(String sql, Class<T> clz, Object... params) {
		return service().withCache().queryFirstObject(sql, clz, params);
	}

	@Override
	public List<Record> queryRecordsWithSql(String sql, Object... params) {
		return service().queryRecords(sql, params);
	}

	@Override
	public Record queryRecordWithSql(String sql, Object... params) {
		return service().queryFirstRecord(sql, params);
	}

	@Override
	public int updateWithSql(String nativeSql, Object... params) {
		return service().update(nativeSql, params);
	}

	@Override
	public boolean transaction(ITransaction transactions) {
		return service().transaction(transactions);
	}

	@Override
	public Ret transactionWithReturn(ITransaction transactions) {
		return service().transactionWithReturn(transactions);
	}

	@Override
	public boolean executeLargeUpdate(List<String> exeSqlList) {
		return service().executeLargeUpdate(exeSqlList);
	}

	@Override
	public boolean existTable(String schema, String table) {
		return service().existTable(schema, table);
	}

	@Override
	public boolean existTableColumn(String schema, String table, String column) {
		return service().existTableColumn(schema, table, column);
	}

	@Override
	public <T> int update(T t) {
		return service().update(t);
	}

	@Override
	public <T> int updateObject(T t) {
		// Runs the same service call as update.
		return service().update(t);
	}

	@Override
	public <T> int delete(T t) {
		return service().delete(t);
	}

	@Override
	public <T> int deleteByPk(Object pkValue, Class<T> clz) {
		// Deletes through the by-field path with one key pair. A null key binds "= ?" to null,
		// which matches no row in SQL.
		return delete(Collections.singletonList(Pair.of(getPkName(clz), pkValue)), clz);
	}

	@Override
	public <T> int delete(List<Pair> pairs, Class<T> clazz) {
		// An empty pair list produces a DELETE without a WHERE clause, which removes every row.
		Tuple tp = getDialect().buildDeleteByFieldSQL(pairs, clazz);
		return service().update(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public <T> int deleteObjectByPk(Object pkValue, Class<T> clz) {
		return deleteByPk(pkValue, clz);
	}

	@Override
	public <T> int deleteObject(List<Pair> pairs, Class<T> clazz) {
		return delete(pairs, clazz);
	}

	@Override
	public <T> T get(Object pkValue, Class<T> clz) {
		return get(pkValue, clz, null, false);
	}

	@Override
	public <T> T get(Object pkValue, Class<T> clz, String[] columns) {
		return get(pkValue, clz, columns, false);
	}

	@Override
	public <T> T get(Object pkValue, Class<T> clz, String[] columns, boolean justQueryActive) {
		// A key lookup is a by-field query on the primary key pair. justQueryActive also requires
		// active = true, and only the first row is returned.
		return first(queryByField(Collections.singletonList(Pair.of(getPkName(clz), pkValue)), clz, columns, justQueryActive));
	}

	@Override
	public <T> T get(Object pkValue, Class<T> clz, boolean justQueryActive) {
		return get(pkValue, clz, null, justQueryActive);
	}

	@Override
	public <T> T getObject(Object pkValue, Class<T> clz) {
		return get(pkValue, clz);
	}

	@Override
	public <T> T getByNumber(String number, Class<T> clz) {
		// Looks up by an attribute literally named "number".
		return getByField(Pair.of("number", number), clz);
	}

	@Override
	public <T> T getByField(Pair field, Class<T> clz) {
		return first(getByField(Collections.singletonList(field), clz));
	}

	@Override
	public <T> List<T> getByField(List<Pair> fields, Class<T> clz) {
		return queryByField(fields, clz, null, false);
	}

	@Override
	public <T> T getObjectByNumber(String number, Class<T> clz) {
		return getByNumber(number, clz);
	}

	@Override
	public <T> List<T> getObjectByField(List<Pair> fields, Class<T> clz) {
		return queryByField(fields, clz, null, false);
	}

	@Override
	public <T> List<T> getObjectByField(List<Pair> fields, Class<T> clz, String[] columns) {
		return queryByField(fields, clz, columns, false);
	}

	@Override
	public <T> Record getRecordByField(Pair field, Class<T> clz) {
		return getRecordByField(Collections.singletonList(field), clz);
	}

	@Override
	public <T> Record getRecordByField(List<Pair> fields, Class<T> clz) {
		return first(queryRecordsByField(fields, clz, null, false));
	}

	@Override
	public <T> List<Record> getRecordsByField(List<Pair> fields, Class<T> clz) {
		return queryRecordsByField(fields, clz, null, false);
	}

	@Override
	public <T> List<Record> getRecordsByField(List<Pair> fields, Class<T> clz, String[] columns) {
		return queryRecordsByField(fields, clz, columns, false);
	}

	@Override
	public <T> List<T> getObjectByField(List<Pair> fields, Class<T> clz, boolean justQueryActive) {
		return queryByField(fields, clz, null, justQueryActive);
	}

	@Override
	public <T> List<T> getObjectByField(List<Pair> fields, Class<T> clz, String[] columns, boolean justQueryActive) {
		return queryByField(fields, clz, columns, justQueryActive);
	}

	@Override
	public <T> List<Record> getRecordsByField(List<Pair> fields, Class<T> clz, String[] columns, boolean justQueryActive) {
		return queryRecordsByField(fields, clz, columns, justQueryActive);
	}

	@Override
	public <T> T getObjectByField(Pair field, Class<T> clz) {
		return getByField(field, clz);
	}

	/**
	 * 保存返回的主键只在对象尚无 id 时写回, 以文本保存
	 */
	@Override
	public <T extends GenericModel> T add(T t) {
		if (t == null) {
			throw new HbatisException("object t is null");
		}
		// The key returned by save is written back as text only when the object has no id, so a
		// preset id is never replaced.
		Serializable pk = service().save(t);
		if (pk != null && t.getId() == null) {
			t.setId(pk.toString());
		}
		return t;
	}

	@Override
	public <T> Ret addWithRet(T t) {
		if (t == null) {
			// Unlike add, a null object yields an error Ret instead of an exception. A save
			// failure is logged and returned as a Ret carrying the exception message.
			return Ret.error("object t is null");
		}
		try {
			service().save(t);
		} catch (Exception e) {
			GLog.error("save error", e);
			return Ret.error("保存对象失败：" + e.getMessage());
		}
		return Ret.success();
	}

	/**
	 * 异常只记录日志并返回 false
	 */
	@Override
	public <T> boolean justAdd(T t) {
		// A null object still throws here, because this check sits outside the try.
		if (t == null) {
			throw new HbatisException("object t is null");
		}
		try {
			service().save(t);
		} catch (Exception e) {
			GLog.error("save error", e);
			return false;
		}
		return true;
	}

	@Override
	public Object insert(String insertSql, Object... params) {
		return service().save(insertSql, params);
	}

	@Override
	public <T> Serializable addObject(T t) {
		if (t == null) {
			throw new HbatisException("object t is null");
		}
		return service().save(t);
	}

	@Override
	public <T> List<Object> batchAddObject(List<T> objects) {
		List<Object> pks = new ArrayList<>();
		// Objects are saved one at a time through addObject, and keys come back in input order. A
		// failure throws after earlier objects have already been saved, and nothing here undoes
		// those saves.
		for (T t : objects) {
			pks.add(addObject(t));
		}
		return pks;
	}

	@Override
	public <T> boolean justBatchAddObject(List<T> objects) {
		try {
			// Stops at the first failed save and returns false. This method does not undo objects
			// saved before the failure.
			for (T t : objects) {
				service().save(t);
			}
		} catch (Exception e) {
			GLog.error("batch save error", e);
			return false;
		}
		return true;
	}

	@Override
	public <T> boolean justAddObject(T t) {
		return justAdd(t);
	}

	@Override
	public <T> List<T> query(Class<T> clz) {
		// Runs a SELECT * over the model's table with no parameters.
		return service().query(getDialect().buildSimpleQuery(clz), ModelBuilder.buildQueryMapper(clz), new Object[0]);
	}

	@Override
	public <T> List<T> querySqlList(String nativeSql, Class<T> clz, Object... params) {
		return service().query(nativeSql, ModelBuilder.buildQueryMapper(clz), params);
	}

	@Override
	public <T> T querySqlFirst(String nativeSql, Class<T> clz, Object... params) {
		return service().queryFirst(nativeSql, ModelBuilder.buildQueryMapper(clz), params);
	}

	@Override
	public <T> Page<T> queryPage(Class<T> clz, int pageNo, int pageSize) {
		// The simple query has no ORDER BY, so the count runs over the whole query, and SQL Server
		// paging adds ORDER BY (SELECT 0).
		return paginate(getDialect().buildSimpleQuery(clz), pageNo, pageSize, new Object[0], clz);
	}

	@Override
	public <T> Page<T> queryPage(Class<T> clz, int pageNo) {
		return queryPage(clz, pageNo, DEFAULT_PAGE_SIZE);
	}

	@Override
	public <T> Page<T> queryPage(String sql, int pageNo, int pageSize, Class<T> clz, Object... params) {
		return paginate(sql, pageNo, pageSize, params, clz);
	}

	@Override
	public <T> Page<Record> queryPageRecords(Class<T> clz, int pageNo, int pageSize) {
		return paginateRecords(getDialect().buildSimpleQuery(clz), pageNo, pageSize, new Object[0]);
	}

	@Override
	public <T> Page<Record> queryPageRecords(Class<T> clz, int pageNo) {
		return queryPageRecords(clz, pageNo, DEFAULT_PAGE_SIZE);
	}

	@Override
	public <T> Page<Record> queryPageRecords(String nativeSql, int pageNo, int pageSize, Object... params) {
		return paginateRecords(nativeSql, pageNo, pageSize, params);
	}

	@Override
	public <T> List<T> queryWithCache(Class<T> clz) {
		return service().withCache().query(getDialect().buildSimpleQuery(clz), ModelBuilder.buildQueryMapper(clz), new Object[0]);
	}

	@Override
	public <T> List<T> querySqlListWithCache(String nativeSql, Class<T> clz, Object... params) {
		return service().withCache().query(nativeSql, ModelBuilder.buildQueryMapper(clz), params);
	}

	@Override
	public <T> T querySqlFirstWithCache(String nativeSql, Class<T> clz, Object... params) {
		return service().withCache().queryFirst(nativeSql, ModelBuilder.buildQueryMapper(clz), params);
	}

	@Override
	public List<Record> querySqlRecordsWithCache(String nativeSql, Object... params) {
		return service().withCache().queryRecords(nativeSql, params);
	}

	@Override
	public int[] batch(List<String> sqlList) {
		return service().batch(sqlList);
	}

	@Override
	public int[] batch(String sql, Object[][] paramList) {
		return service().batch(sql, paramList);
	}

	@Override
	public int[] batch(String sql, Object[][] paramList, int batchSize) {
		return service().batch(sql, paramList, batchSize);
	}

	@Override
	public int[] batch(List<String> sqlList, int batchSize) {
		return service().batch(sqlList, batchSize);
	}

	@Override
	public int update(String nativeSql) {
		return service().update(nativeSql, new Object[0]);
	}

	@Override
	public Object updateWithReturnPk(String nativeSql, Map<String, Object> params) {
		// :name placeholders are rewritten to ? before the service runs the statement.
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().updateWithReturnPk(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public Object updateWithReturnPk(ClasspathSqlResource resource, Map<String, Object> params) {
		// SqlParser expands the resource's SQL with the map before the statement runs.
		Tuple tp = SqlParser.parseSql(resource, params);
		return service().updateWithReturnPk(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public boolean execute(String nativeSql) {
		return service().execute(nativeSql);
	}

	@Override
	public boolean execute(String nativeSql, Map<String, Object> params) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().execute(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public boolean execute(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().execute(resource, params);
	}

	@Override
	public int update(String nativeSql, Map<String, Object> params) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().update(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public int update(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().update(resource, params);
	}

	@Override
	public int delete(String nativeSql, Map<String, Object> params) {
		// Delete with named parameters makes the same update call; the SQL alone decides which
		// rows are removed.
		return update(nativeSql, params);
	}

	@Override
	public int delete(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().delete(resource, params);
	}

	@Override
	public int delete(String nativeSql) {
		return service().update(nativeSql, new Object[0]);
	}

	@Override
	public <T> List<T> queryList(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		// After the :name rewrite this is querySqlList, so rows are mapped through the class's
		// cached QueryMapper.
		return querySqlList(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> List<T> queryList(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz) {
		return service().query(resource, params, clz);
	}

	@Override
	public <T> T queryFirst(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return querySqlFirst(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirst(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz) {
		return service().queryFirst(resource, params, clz);
	}

	@Override
	public <T> List<T> queryList(String nativeSql, Class<T> clz) {
		return querySqlList(nativeSql, clz);
	}

	@Override
	public <T> T queryFirst(String nativeSql, Class<T> clz) {
		return querySqlFirst(nativeSql, clz);
	}

	@Override
	public <T> List<T> queryObjectList(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return queryObject(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> List<T> queryObjectListWithCache(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return queryObjectWithCache(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirstObject(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return queryFirstObject(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirstObjectWithCache(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return queryFirstObjectWithCache(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public Record queryRecord(String nativeSql, Map<String, Object> params) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().queryFirstRecord(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public Record queryRecord(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().queryFirstRecord(resource, params);
	}

	@Override
	public Record queryRecord(String nativeSql) {
		return service().queryFirstRecord(nativeSql);
	}

	@Override
	public List<Record> queryRecords(String nativeSql, Map<String, Object> params) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().queryRecords(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public List<Record> queryRecords(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().queryForRecords(resource, params);
	}

	@Override
	public List<Record> queryRecords(String nativeSql) {
		return service().queryRecords(nativeSql);
	}

	@Override
	public <T> Page<T> queryPage(String nativeSql, int pageNo, int pageSize, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return paginate(tp.get(0), pageNo, pageSize, (Object[]) tp.get(1), clz);
	}

	@Override
	public <T> Page<T> queryPage(String nativeSql, int pageNo, Map<String, Object> params, Class<T> clz) {
		return queryPage(nativeSql, pageNo, DEFAULT_PAGE_SIZE, params, clz);
	}

	@Override
	public <T> Page<T> queryPage(String sql, int pageNo, Class<T> clz) {
		return queryPage(sql, pageNo, DEFAULT_PAGE_SIZE, clz);
	}

	@Override
	public <T> Page<T> queryPage(String sql, int pageNo, int pageSize, Class<T> clz) {
		return paginate(sql, pageNo, pageSize, new Object[0], clz);
	}

	@Override
	public Page<Record> queryPageRecords(String sql, int pageNo, int pageSize, Map<String, Object> params) {
		Tuple tp = parseNamedSql(sql, params);
		return paginateRecords(tp.get(0), pageNo, pageSize, (Object[]) tp.get(1));
	}

	@Override
	public Page<Record> queryPageRecords(String sql, int pageNo, Map<String, Object> params) {
		return queryPageRecords(sql, pageNo, DEFAULT_PAGE_SIZE, params);
	}

	@Override
	public Page<Record> queryPageRecords(String sql, int pageNo) {
		return queryPageRecords(sql, pageNo, DEFAULT_PAGE_SIZE);
	}

	@Override
	public Page<Record> queryPageRecords(String sql, int pageNo, int pageSize) {
		return paginateRecords(sql, pageNo, pageSize, new Object[0]);
	}

	@Override
	public <T> List<T> queryListWithCache(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return querySqlListWithCache(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> List<T> queryListWithCache(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz) {
		return service().withCache().query(resource, params, clz);
	}

	@Override
	public <T> T queryFirstWithCache(String nativeSql, Map<String, Object> params, Class<T> clz) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return querySqlFirstWithCache(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirstWithCache(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz) {
		return service().withCache().queryFirst(resource, params, clz);
	}

	@Override
	public <T> List<T> queryListWithCache(String nativeSql, Class<T> clz) {
		return querySqlListWithCache(nativeSql, clz);
	}

	@Override
	public <T> T queryFirstWithCache(String nativeSql, Class<T> clz) {
		return querySqlFirstWithCache(nativeSql, clz);
	}

	@Override
	public Record queryRecordWithCache(String nativeSql, Map<String, Object> params) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().withCache().queryFirstRecord(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public Record queryRecordWithCache(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().withCache().queryFirstRecord(resource, params);
	}

	@Override
	public Record queryRecordWithCache(String nativeSql) {
		return service().withCache().queryFirstRecord(nativeSql);
	}

	@Override
	public List<Record> queryRecordsWithCache(String nativeSql, Map<String, Object> params) {
		Tuple tp = parseNamedSql(nativeSql, params);
		return service().withCache().queryRecords(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public List<Record> queryRecordsWithCache(ClasspathSqlResource resource, Map<String, Object> params) {
		return service().withCache().queryForRecords(resource, params);
	}

	@Override
	public List<Record> queryRecordsWithCache(String nativeSql) {
		return service().withCache().queryRecords(nativeSql);
	}

	// ================= fluent sql ===============================

	@Override
	public <T> List<T> query(FS<T> fluentSql) {
		// buildSelectSQL returns the SQL, the parameters and, at index 2, the result class from
		// which the mapper is built.
		Tuple tp = getDialect().buildSelectSQL(fluentSql);
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(tp.<Class<T>>get(2));
		return service().query(tp.get(0), mapper, (Object[]) tp.get(1));
	}

	@Override
	public <T, R> List<R> queryObject(FS<T> fluentSql) {
		// singleField() is applied before the SQL is built, and the class at index 2 gives the
		// element type passed to queryObject.
		Tuple tp = getDialect().buildSelectSQL(fluentSql.singleField());
		return service().queryObject(tp.get(0), tp.<Class<R>>get(2), (Object[]) tp.get(1));
	}

	@Override
	public <T> List<T> queryWithCache(FS<T> fluentSql) {
		Tuple tp = getDialect().buildSelectSQL(fluentSql);
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(tp.<Class<T>>get(2));
		return service().withCache().query(tp.get(0), mapper, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirst(FS<T> fluentSql) {
		Tuple tp = getDialect().buildSelectSQL(fluentSql);
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(tp.<Class<T>>get(2));
		return service().queryFirst(tp.get(0), mapper, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirstWithCache(FS<T> fluentSql) {
		Tuple tp = getDialect().buildSelectSQL(fluentSql);
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(tp.<Class<T>>get(2));
		return service().withCache().queryFirst(tp.get(0), mapper, (Object[]) tp.get(1));
	}

	@Override
	public <T, R> R queryFirstObject(FS<T> fluentSql) {
		Tuple tp = getDialect().buildSelectSQL(fluentSql.singleField());
		return service().queryFirstObject(tp.get(0), tp.<Class<R>>get(2), (Object[]) tp.get(1));
	}

	@Override
	public int update(FS<?> fluentSql) {
		Pair p = getDialect().buildUpdateSQL(fluentSql);
		return service().update(p.get(0), (Object[]) p.get(1));
	}

	@Override
	public int delete(FS<?> fluentSql) {
		Pair p = getDialect().buildDeleteSQL(fluentSql);
		return service().update(p.get(0), (Object[]) p.get(1));
	}

	@Override
	public int count(FS<?> fluentSql) {
		// count() turns the fluent query into its counting form. The first column of the first row
		// is read as a Number and narrowed to int.
		Pair p = getDialect().buildCountSQL(fluentSql.count());
		Object[] row = service().queryFirst(p.get(0), (Object[]) p.get(1));
		return ((Number) row[0]).intValue();
	}

	@Override
	public Serializable insert(FS<?> fluentSql) {
		Pair p = getDialect().buildInsertSQL(fluentSql);
		return service().save(p.get(0), (Object[]) p.get(1));
	}

	@Override
	public <T> Page<T> queryPage(FS<T> fluentSql, int pageNumber, int pageSize) {
		Tuple tp = getDialect().buildSelectSQL(fluentSql);
		Object[] params = tp.get(1);
		// A null parameter array from the builder is replaced by an empty one, because paginate
		// reads its length.
		return paginate(tp.get(0), pageNumber, pageSize, params == null ? new Object[0] : params, tp.<Class<T>>get(2));
	}

}
