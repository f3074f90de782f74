/*
 * Implements CommonRepository by forwarding every call to the hbatis service from
 * HbatisServiceManager, bound to this repository's datasource through use(getDatabase()). The
 * datasource name comes from the constructor or, if absent, is fetched once from the service's
 * default on first getDatabase() call and kept in the field. Cached variants insert withCache()
 * before the query. Model-class helpers build their SQL from the table name that ModelBuilder
 * reports, and single-argument ClasspathSqlResource overloads delegate to the two-argument form
 * with null params. No other state is held, so the service is looked up again on each call.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.db.common.Callable;
import cn.bravelix.hbatis.db.common.ITransaction;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.db.dialect.Dialect;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.QueryMapper;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.model.BaseModel;
import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.Ret;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Package-private, so code outside this package can reach it only through the CommonRepository
 * interface.
 */
class CommonRepositoryImpl implements CommonRepository{

	/**
	 * Null until a constructor sets it or initDatabaseInner fills it. This class never changes it
	 * back once it is non-null, so a repository stays on one datasource for its lifetime.
	 */
	private String datasourceName;
	
	/**
	 * Leaves the datasource unresolved, so the service's default name is used at first access.
	 */
	public CommonRepositoryImpl(){}
	
	public CommonRepositoryImpl(String datasourceName){
		this.datasourceName = datasourceName;
	}
	
	@Override
	public String getDatabase() {
		// Unsynchronized fast path: after the first resolution no lock is taken. initDatabaseInner
		// checks again under the lock, so concurrent first callers fetch the name only once.
		if(datasourceName == null){
			this.initDatabaseInner();
		}
		return datasourceName;
	}
	
	@Override
	public Dialect getDialect(){
		// Goes through getDatabase() rather than the field, so a repository built without a name
		// still resolves one before asking for the dialect.
		return HbatisServiceManager.getHbatisService()
				.use(getDatabase())
				.getDialect();
	}
	
	/**
	 * 初始化database
	 */
	private synchronized void initDatabaseInner(){
		// Second check inside the lock: a thread that waited here finds the name already set by
		// the first thread and skips the lookup.
		if (this.datasourceName == null) {
			this.datasourceName = HbatisServiceManager.getHbatisService().getDatasourceName();
		}
	}

	@Override
	public <T> T call(Callable<T> callable) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).call(callable);
	}

	@Override
	public boolean existTable(String schema, String table) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).existTable(schema, table);
	}

	@Override
	public boolean existTableColumn(String schema, String table,
			String column) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).existTableColumn(schema, table, column);
	}

	@Override
	public List<Record> queryRecordsWithCache(String sql, Object... params) {
		// withCache() switches the same service to its caching path. Only the query call differs
		// from the uncached queryRecords below.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryRecords(sql, params);
	}

	@Override
	public List<Record> queryRecordsWithCache(String sql) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryRecords(sql);
	}

	@Override
	public Record queryRecordWithCache(String sql, Object... params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryFirstRecord(sql, params);
	}

	@Override
	public Record queryRecordWithCache(String sql) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryFirstRecord(sql);
	}
	
	@Override
	public boolean transaction(ITransaction transactions) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).transaction(transactions);
	}

	@Override
	public Ret transactionWithReturn(ITransaction transactions) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).transactionWithReturn(transactions);
	}
	
	@Override
	public <T> List<T> queryObject(String sql, Class<T> clazz, Object... params){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryObject(sql, clazz, params);
	}
	
	@Override
	public <T> T queryFirstObject(String sql, Class<T> clazz, Object... params){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryFirstObject(sql, clazz, params);
	}

	@Override
	public int update(String nativeSql, Object... params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).update(nativeSql, params);
	}

	@Override
	public List<Record> queryRecords(String sql, Object... params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryRecords(sql, params);
	}
	
	@Override
	public List<Record> queryRecords(String sql) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryRecords(sql);
	}
	
	@Override
	public Record queryRecord(String sql, Object... params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryFirstRecord(sql, params);
	}
	
	@Override
	public Record queryRecord(String sql) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryFirstRecord(sql);
	}

	@Override
	public <T> List<T> queryListWithCache(Class<T> clz){
		// The table comes from the model class metadata. A null or blank name fails with
		// HbatisException before any SQL is built, because otherwise the statement would end in
		// "from " with no table.
		String table = ModelBuilder.getModelTable(clz);
		if (table == null || "".equals(table.trim()))
			throw new HbatisException("Table注解设置值不正确");

		// No where clause, so every row is loaded. For example, table "t_user" gives "select *
		// from t_user", run with an empty parameter array.
		String sql = "select * from " + table;
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().query(sql, mapper, new Object[0]);
	}
	
	@Override
	public <T> List<T> queryListWithCache(String nativeSql, Class<T> clz, Object... params){
		// The mapper built from clz turns each result row into a T. No table check is needed here,
		// because the caller supplies the full SQL.
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().query(nativeSql, mapper, params);
	}
	
	@Override
	public <T> T queryFirstWithCache(String nativeSql, Class<T> clz, Object... params) {
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryFirst(nativeSql, mapper, params);
	}

	@Override
	public <T> List<T> queryList(Class<T> clz){
		// Same blank-table guard as queryListWithCache(Class). This version skips withCache(), so
		// it always hits the database.
		String table = ModelBuilder.getModelTable(clz);
		if (table == null || "".equals(table.trim()))
			throw new HbatisException("Table注解设置值不正确");

		String sql = "select * from " + table;
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return HbatisServiceManager.getHbatisService().use(getDatabase()).query(sql, mapper, new Object[0]);
	}
	
	@Override
	public <T> List<T> queryList(String nativeSql, Class<T> clz, Object... params){
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return HbatisServiceManager.getHbatisService().use(getDatabase()).query(nativeSql, mapper, params);
	}

	@Override
	public <T extends BaseModel> int update(T t){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).update(t);
	}
	
	@Override
	public <T extends BaseModel> int delete(T t){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).delete(t);
	}

	@Override
	public <T extends BaseModel> int delete(BigInteger id, Class<T> clz){
		// The table is resolved from clz only. The id is bound as the single parameter, and the
		// result is the affected-row count from update.
		String table = ModelBuilder.getModelTable(clz);
		if (table == null || "".equals(table.trim()))
			throw new HbatisException("Table注解设置值不正确");

		// For table "t_order" and id 7, this runs "delete from t_order where id = ?" with 7 bound.
		// The column name id is fixed, whatever the model's key is called.
		String sql = "delete from " + table + " where id = ?";
		return HbatisServiceManager.getHbatisService().use(getDatabase()).update(sql, id);
	}
	
	@Override
	public <T extends BaseModel> T save(T t){
		// Null is rejected by throwing, not by returning, so callers always get back the same
		// object they passed.
		if (t == null) {
			throw new HbatisException("object t is null");
		}
		
		// The service returns the generated key, which may be null.
		Serializable pk = HbatisServiceManager.getHbatisService().use(getDatabase()).save(t);
		// The key is written back only when the model has no id yet, so an id the caller set is
		// kept. A key of 42 becomes the string "42" through toString().
		if(pk != null && t.getId() == null){
			t.setId(pk.toString());
		}
		return t; 
	}
	
	@Override
	public Serializable insert(String insertSql, Object... params){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).save(insertSql, params);
	}

	@Override
	public <T extends BaseModel> boolean saveNoPk(T t) {
		if (t == null) {
			throw new HbatisException("object t is null");
		}
		
		try {

			// Any generated key is discarded. Failures are logged and reported as false instead of
			// propagating.
			HbatisServiceManager.getHbatisService().use(getDatabase()).save(t);

		} catch (Exception e) {
			GLog.error("save error", e);
			return false;
		}
		return true;
	}

	@Override
	public <T> Ret save(T t) {
		// Unlike the other save variants, null input yields Ret.error instead of an exception.
		if (t == null) {
			return Ret.error("object t is null");
		}

		try {
			HbatisServiceManager.getHbatisService().use(getDatabase()).save(t);
		} catch (Exception e) {
			GLog.error("save error", e);
			// The Ret message carries the exception text. The stack trace goes only to the log.
			return Ret.error("保存对象失败：" + e.getMessage());
		}
		return Ret.success();
	}

	@Override
	public <T> boolean saveObjectNoPk(T t) {
		if (t == null) {
			// Null still throws here, even though save failures themselves come back as false.
			throw new HbatisException("object t is null");
		}

		try {
			HbatisServiceManager.getHbatisService().use(getDatabase()).save(t);
		} catch (Exception e) {
			GLog.error("SaveObjectNoPk error", e);
			return false;
		}
		return true;
	}
	
	@Override
	public <T> Serializable saveObject(T t) {
		if (t == null) {
			throw new HbatisException("object t is null");
		}

		// Exceptions from the service propagate unchanged, and the generated key is returned to
		// the caller.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).save(t);
	}
	
	@Override
	public boolean executeLargeUpdate(List<String> exeSqlList) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).executeLargeUpdate(exeSqlList);
	}
	
	@Override
	public int[] batch(List<String> sql) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).batch(sql);
	}

	@Override
	public int[] batch(String sql, Object[][] params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).batch(sql, params);
	}

	@Override
	public int[] batch(String sql, Object[][] params, int batchSize) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).batch(sql, params, batchSize);
	}

	@Override
	public int[] batch(List<String> sqlList, int batchSize) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).batch(sqlList, batchSize);
	}
	
	// =================SQL模板扩展===============================
	@Override
	public int insert(ClasspathSqlResource resource,
			Map<String, Object> params) {
		// Goes through the service's update path, so the result is an affected-row count, not a
		// generated key. updateWithReturnPk is the call that returns a key.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).update(resource, params);
	}
	
	@Override
	public int insert(ClasspathSqlResource resource) {
		// Null params means the template is rendered with no named values. The same pattern is
		// used by every single-argument resource overload below.
		return this.insert(resource, null);
	}
	
	@Override
	public Record queryRecord(ClasspathSqlResource resource,
			Map<String, Object> params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryFirstRecord(resource, params);
	}
	
	@Override
	public Record queryRecord(ClasspathSqlResource resource) {
		return this.queryRecord(resource, null);
	}
	
	@Override
	public List<Record> queryRecords(ClasspathSqlResource resource,
			Map<String, Object> params) {
		// Uses queryForRecords, not queryRecords, for the resource form. The string-SQL overloads
		// above use queryRecords.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryForRecords(resource, params);
	}
	
	@Override
	public List<Record> queryRecords(ClasspathSqlResource resource) {
		return this.queryRecords(resource, null);
	}
	
	@Override
	public int update(ClasspathSqlResource resource,
			Map<String, Object> params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).update(resource, params);
	}
	
	@Override
	public Object updateWithReturnPk(ClasspathSqlResource resource, Map<String, Object> params) {
		// The template and its named params are turned into plain SQL plus positional values.
		// Element 0 of the tuple is the SQL string and element 1 the Object[] to bind, so the
		// casts depend on that order.
		Tuple tp = SqlParser.parseSql(resource, params);
		String st = (String)tp.get(0);
		Object[] pms = (Object[])tp.get(1);
		// Takes the raw-SQL route instead of passing the resource, because the key-returning
		// update is called with already-parsed SQL and parameters.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).updateWithReturnPk(st, pms);
	}
	
	@Override
	public int update(ClasspathSqlResource resource) {
		return this.update(resource, null);
	}
	
	@Override
	public int delete(ClasspathSqlResource resource,
			Map<String, Object> params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).delete(resource, params);
	}
	
	@Override
	public int delete(ClasspathSqlResource resource) {
		return this.delete(resource, null);
	}
	
	@Override
	public Record queryRecordWithCache(ClasspathSqlResource resource, Map<String, Object> params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryFirstRecord(resource, params);
	}
	
	@Override
	public Record queryRecordWithCache(ClasspathSqlResource resource) {
		return this.queryRecordWithCache(resource, null);
	}
	
	@Override
	public List<Record> queryRecordsWithCache(ClasspathSqlResource resource, Map<String, Object> params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryForRecords(resource, params);
	}
	
	@Override
	public List<Record> queryRecordsWithCache(ClasspathSqlResource resource) {
		return this.queryRecordsWithCache(resource, null);
	}
	
	@Override
	public boolean execute(ClasspathSqlResource resource,
			Map<String, Object> params) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).execute(resource, params);
	}
	
	@Override
	public boolean execute(ClasspathSqlResource resource) {
		return this.execute(resource, null);
	}
	
	@Override
	public <T> List<T> queryList(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz){
		// Maps rows with the class passed in. queryObjectList below is a separate service call for
		// the same arguments.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).query(resource, params, clz);
	}
	
	@Override
	public <T> List<T> queryObjectList(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryObjectList(resource, params, clz);
	}
	
	@Override
	public <T> T queryFirstObject(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz) {
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryFirstObject(resource, params, clz);
	}
	
	@Override
	public <T> List<T> queryList(ClasspathSqlResource resource, Class<T> clz){
		return this.queryList(resource, null, clz);
	}
	
	@Override
	public <T> T queryFirst(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).queryFirst(resource, params, clz);
	}
	
	@Override
	public <T> T queryFirst(ClasspathSqlResource resource, Class<T> clz){
		return this.queryFirst(resource, null, clz);
	}
	
	@Override
	public <T> List<T> queryListWithCache(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz){
		// Cached twin of queryList(resource, params, clz). The resource-only overload passes null
		// params to it.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().query(resource, params, clz);
	}
	
	@Override
	public <T> List<T> queryListWithCache(ClasspathSqlResource resource, Class<T> clz){
		return this.queryListWithCache(resource, null, clz);
	}
	
	@Override
	public <T> T queryFirstWithCache(ClasspathSqlResource resource, Map<String, Object> params, Class<T> clz){
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryFirst(resource, params, clz);
	}
	
	@Override
	public <T> T queryFirstWithCache(ClasspathSqlResource resource, Class<T> clz){
		return this.queryFirstWithCache(resource, null, clz);
	}

	@Override
	public <T> List<T> queryObjectListWithCache(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		// Cached form of queryObjectList. It has no resource-only overload, so callers must pass
		// params, null or otherwise.
		return HbatisServiceManager.getHbatisService().use(getDatabase()).withCache().queryObjectList(sqlResource, params, clz);
	}
	
}
