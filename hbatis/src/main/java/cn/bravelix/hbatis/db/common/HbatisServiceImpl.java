/*
 * Joins DbPro's JDBC operations with the SQL-resource API: each resource method hands the resource
 * and its named params to SqlParser.parseSql and runs the answered SQL and positional array
 * through the matching DbPro method. use() answers the service of another data source from a
 * static map shared by all instances, so repeated use(name) calls answer the same object. The
 * public constructor binds JdbcResourceManager's default data source name.
 */
package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.db.cache.CacheQuery;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.mirage.MirageService;
import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.ext.xmapper.XmapperService;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service of one data source (the default one when loaded through ServiceLoader); use(name)
 * answers the service of another registered data source.
 */
public class HbatisServiceImpl extends DbPro implements MirageService, XmapperService {

	/**
	 * Entries are added only by use(); a cached service still resolves its data source on each
	 * call, so once the name is unregistered its calls throw HbatisException.
	 */
	private static final Map<String, HbatisServiceImpl> services = new ConcurrentHashMap<>();

	public HbatisServiceImpl() {
		this(JdbcResourceManager.DEFAULT_JDBC_RESOURCE_NAME);
	}

	/**
	 * Private so that services of named data sources are made only by use() through the map.
	 */
	private HbatisServiceImpl(String datasourceName) {
		super(datasourceName);
	}

	@Override
	public HbatisService use(String datasourceName) {
		// Checked on every call, even when a service is already cached, so use() of an
		// unregistered name throws instead of answering the cached one.
		if (JdbcResourceManager.get().get(datasourceName) == null)
			throw new HbatisException("no data source named " + datasourceName);
		// computeIfAbsent makes at most one service per name under concurrent calls; use() of the
		// default name answers a mapped instance, not this one.
		return services.computeIfAbsent(datasourceName, HbatisServiceImpl::new);
	}

	@Override
	public String getDatasourceName() {
		return getDataSourceName();
	}

	@Override
	public CacheQuery withCache() {
		// Each call answers a new DefaultCacheQuery bound to this service.
		return new DefaultCacheQuery(this);
	}

	/* ========== sql resource api: parsed with the params, then run as positional SQL ========== */

	@Override
	public List<Map<String, Object>> queryForMapList(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		// The Tuple holds the SQL at 0 and the positional parameter array at 1; every resource
		// method below follows this same pattern.
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryMap(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public List<Record> queryForRecords(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryRecords(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public Record queryFirstRecord(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryFirstRecord(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public List<Object[]> queryObjectArrayList(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return query(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public Object[] queryFirstObjectArray(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryFirst(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public Map<String, Object> queryFirstForMap(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryFirstMap(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public <T> List<T> query(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		// A new QueryMapper for clz is built on each call and applied to every row.
		return query(tp.get(0), ModelBuilder.buildQueryMapper(clz), (Object[]) tp.get(1));
	}

	@Override
	public <T> List<T> queryObjectList(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryObject(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirstObject(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryFirstObject(tp.get(0), clz, (Object[]) tp.get(1));
	}

	@Override
	public <T> T queryFirst(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return queryFirst(tp.get(0), ModelBuilder.buildQueryMapper(clz), (Object[]) tp.get(1));
	}

	@Override
	public int update(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return update(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public boolean execute(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return execute(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public int delete(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		// Runs through update(sqlResource, params) and answers the affected row count.
		return update(sqlResource, params);
	}

	@Override
	public Object save(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		return save(tp.get(0), (Object[]) tp.get(1));
	}
}
