/*
 * Puts a read-through cache in front of a DbPro: every string-SQL read method checks ICacheKit and
 * reaches the database only through a loader that ICacheKit.get runs when it chooses. Each of
 * these methods passes CacheKeyGenerator a prefix made of the data source name plus a per-method
 * tag (Q1 to Q9, with mapper identity or class name added for mapped queries), along with the SQL
 * and its parameters. It hashes the key's string form to MD5 hex and uses that as the cache key.
 * When the kit reports not inited, each goes straight to DbPro. Resource-based methods parse a
 * ClasspathSqlResource into SQL and parameters, then reuse these methods and their keys.
 */
package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.db.cache.CacheKeyGenerator;
import cn.bravelix.hbatis.db.cache.CacheQuery;
import cn.bravelix.hbatis.db.cache.ICacheKit;
import cn.bravelix.hbatis.db.cache.IDataLoader;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.QueryMapper;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * data cache.
 * 
 *
 */
public class DefaultCacheQuery implements CacheQuery {

	/**
	 * Runs every real query, both on a cache miss and when no cache is configured.
	 */
	private final DbPro dbPro;
	/**
	 * Fetched once in the constructor, but isInited is asked on every call, so the
	 * cache-or-database choice is made per query.
	 */
	private ICacheKit cacheKit;
	/**
	 * Maps each raw key to its MD5 hex, so repeated queries skip rehashing. Safe to share between
	 * threads; emptied once it holds MAX_CACHED_KEYS keys.
	 */
	private static final int MAX_CACHED_KEYS = 1024;
	/**
	 * Memo of raw key to hex digest, read and written by getSqlMD5 only.
	 */
	private Map<String, String> cachedKey = new ConcurrentHashMap<>();

	public DefaultCacheQuery(DbPro dbPro) {
		this.dbPro = dbPro;
		cacheKit = ICacheKit.create();
	}

	/**
	 * Returns a memoized digest when present; otherwise an empty key gives "" without being
	 * stored, and any other key is hashed and remembered.
	 */
	public String getSqlMD5(String key) {
		// A null key throws NullPointerException here, since ConcurrentHashMap rejects null; the
		// query methods pass String.valueOf results, which are never null.
		if (cachedKey.containsKey(key)) {
			return cachedKey.get(key);
		}
		if (StrKit.isEmpty(key)) {
			return "";
		}
		MessageDigest digest = null;
		// Bytes come from the JVM default charset, so the digest depends on that setting.
		byte[] buffer = key.getBytes(Charset.defaultCharset());
		try {
			// A new MessageDigest is taken per call, so no digest state is shared between threads.
			digest = MessageDigest.getInstance("MD5");
			digest.update(buffer);
		} catch (Exception e) {
			GLog.error("md5 encode error", e);
			throw new HbatisException(e);
		}
		// Signum 1 reads the digest as a positive number, so the hex has no minus sign; leading
		// zero digits are dropped, e.g. a digest starting with byte 0x0f yields 31 hex characters
		// instead of 32.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		String ecodeStr = bigInt.toString(16);
		// At 1024 entries the whole memo is wiped rather than trimmed, so the following distinct
		// keys are hashed afresh.
		if (cachedKey.size() >= MAX_CACHED_KEYS) {
			cachedKey.clear();
		}
		cachedKey.put(key, ecodeStr);
		return ecodeStr;
	}

	/*
	 * ================ implement DbQuery ================================
	 */

	@Override
	public Record queryFirstRecord(final String sql, final Object... params) {
		// Without a ready cache no key is built or hashed; the call is a plain DbPro query.
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryFirstRecord(sql, params);
		}
		// The data source name in the prefix keeps identical SQL on two data sources apart; with a
		// data source named "main" the prefix is "mainQ1".
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q1", sql, params);
		// Only the key's string form is hashed, so keys whose strings match share one cache entry.
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q1]: 'public Record queryFirstRecord(final String sql, final Object... params)' , cache key:{}",
				cacheKey);
		// The anonymous loader captures the final sql and params, so on a miss it repeats exactly
		// the query the caller asked for.
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public Record load() {
				return dbPro.queryFirstRecord(sql, params);
			}
		});
	}

	@Override
	public List<Record> queryRecords(final String sql, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryRecords(sql, params);
		}
		// Q2 separates the full record list from Q1's single record for the same SQL.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q2", sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q2]: 'public List<Record> queryRecords(final String sql, final Object... params)', cache key:{}", cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public List<Record> load() {
				return dbPro.queryRecords(sql, params);
			}
		});
	}

	@Override
	public List<Object[]> query(final String sql, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.query(sql, params);
		}
		// Q3 separates raw row arrays from the other result shapes of identical SQL.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q3", sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q3]: 'public List<Object[]> query(final String sql, final Object... params)', cache key:{}", cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public List<Object[]> load() {
				return dbPro.query(sql, params);
			}
		});
	}

	@Override
	public List<Map<String, Object>> queryMap(final String sql, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryMap(sql, params);
		}
		// Q4 keeps the list of column maps under its own key.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q4", sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q4]: 'public List<Map<String, Object>> queryMap(final String sql, final Object... params)', cache key:{}",
				cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public List<Map<String, Object>> load() {
				return dbPro.queryMap(sql, params);
			}
		});
	}

	@Override
	public Object[] queryFirst(final String sql, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryFirst(sql, params);
		}
		// Q5 holds only the first row as an array.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q5", sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q5]: 'public Object[] queryFirst(final String sql, final Object... params)', cache key:{}", cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public Object[] load() {
				return dbPro.queryFirst(sql, params);
			}
		});
	}

	@Override
	public Map<String, Object> queryFirstMap(final String sql, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryFirstMap(sql, params);
		}
		// Q6 holds only the first row as a column map.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q6", sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q6]: 'public Map<String, Object> queryFirstMap(final String sql, final Object... params)', cache key:{}",
				cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public Map<String, Object> load() {
				return dbPro.queryFirstMap(sql, params);
			}
		});
	}

	/*
	 * ======================= implement MapperQuery ====================
	 */

	@Override
	public <T> List<T> query(final String sql, final QueryMapper<T> mapper, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.query(sql, mapper, params);
		}
		// Tag Q7 keeps mapped lists apart from Q3 raw arrays built from identical SQL. The mapper's
		// identity keeps two mappers apart; ModelBuilder hands out one mapper per class.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q7" + System.identityHashCode(mapper), sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug(
				"use cache query[Q7]: 'public <T> List<T> query(final String sql, final QueryMapper<T> mapper, final Object... params)', cache key:{}",
				cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public List<T> load() {
				return dbPro.query(sql, mapper, params);
			}
		});
	}

	@Override
	public <T> T queryFirst(final String sql, final QueryMapper<T> mapper, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryFirst(sql, mapper, params);
		}
		// Tag Q8 keeps the mapped first row apart from the Q5 array for the same SQL, per mapper.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q8" + System.identityHashCode(mapper), sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug(
				"use cache query[Q8]: 'public <T> T queryFirst(final String sql, final QueryMapper<T> mapper, final Object... params)', cache key:{}",
				cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public T load() {
				return dbPro.queryFirst(sql, mapper, params);
			}
		});
	}

	/*
	 * ================== implement ObjectQuery ===================
	 */

	@Override
	public <T> List<T> queryObject(final String sql, final Class<T> clazz, final Object... params) {
		if (!cacheKit.isInited()) {
			GLog.debug("no cache config, query from db");
			return dbPro.queryObject(sql, clazz, params);
		}
		// Tag Q9 covers both queryObject and queryFirstObject; the class name keeps two target
		// classes apart.
		Object key = CacheKeyGenerator.generateCacheKey(dbPro.getDataSourceName() + "Q9" + clazz.getName(), sql, params);
		String cacheKey = getSqlMD5(String.valueOf(key));
		GLog.debug("use cache query[Q9]: 'public <T> List<T> queryObject(String sql, Class<T> clazz, Object... params)', cache key:{}", cacheKey);
		return cacheKit.get(cacheKey, new IDataLoader() {
			@Override
			public List<T> load() {
				return dbPro.queryObject(sql, clazz, params);
			}
		});
	}

	/**
	 * Goes through queryObject, so the whole list is loaded and cached under the Q9 key and
	 * element 0 is taken from it; an empty list yields null.
	 */
	@Override
	public <T> T queryFirstObject(String sql, Class<T> clazz, Object... params) {
		List<T> dataList = queryObject(sql, clazz, params);
		return dataList.isEmpty() ? null : dataList.get(0);
	}

	/* ================ sql resource queries ================================= */

	@Override
	public List<Map<String, Object>> queryForMapList(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		// Slot 0 of the parsed tuple is the SQL text and slot 1 the parameter array; passing them
		// to queryMap means a resource query and a direct call with the same SQL and parameters
		// share one cache entry.
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		return queryMap(sql, sqlParams);
	}

	@Override
	public List<Record> queryForRecords(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		return queryRecords(sql, sqlParams);
	}

	@Override
	public Record queryFirstRecord(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		return queryFirstRecord(sql, sqlParams);
	}

	@Override
	public List<Object[]> queryObjectArrayList(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		return query(sql, sqlParams);
	}

	@Override
	public Object[] queryFirstObjectArray(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		return queryFirst(sql, sqlParams);
	}

	@Override
	public Map<String, Object> queryFirstForMap(ClasspathSqlResource sqlResource, Map<String, Object> params) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		return queryFirstMap(sql, sqlParams);
	}

	@Override
	public <T> List<T> query(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		// The mapper's identity is part of the Q7 key, so an entry is reused across calls only
		// while buildQueryMapper returns the same instance for clz.
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return query(sql, mapper, sqlParams);
	}

	@Override
	public <T> T queryFirst(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		QueryMapper<T> mapper = ModelBuilder.buildQueryMapper(clz);
		return queryFirst(sql, mapper, sqlParams);
	}

	@Override
	public <T> List<T> queryObjectList(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz) {
		Tuple tp = SqlParser.parseSql(sqlResource, params);
		String sql = tp.get(0);
		Object[] sqlParams = tp.get(1);
		// Follows the Q9 path, where the class name rather than a mapper instance separates
		// entries.
		return queryObject(sql, clz, sqlParams);
	}
}
