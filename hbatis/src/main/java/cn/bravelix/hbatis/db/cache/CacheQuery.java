package cn.bravelix.hbatis.db.cache;

import cn.bravelix.hbatis.db.common.DbQuery;
import cn.bravelix.hbatis.db.common.MapperQuery;
import cn.bravelix.hbatis.db.common.ObjectQuery;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;

import java.util.List;
import java.util.Map;

/**
 * cache mechannism where query through, insert/update/delete through db<br>
 * 
 * note: this cache is retrive data with options table[update], such as<br>
 * update T set f1=? where id=1<br>
 * then you query <br>
 * select * from T where id=1<br>
 * it will never retrive the updated data, if the options table is other one<br>
 * the retive table's data will be cached, <br>
 * so the data front by cache, is some inauthenticity ,<br>
 * if you want cahce the data please ensure on line, this can be very efficient. <br>
 *
 */
public interface CacheQuery extends DbQuery, MapperQuery, ObjectQuery {

	/**
	 * Each resource method parses the classpath SQL with its named params, then runs the matching
	 * cached string query, so cache keys come from the parsed SQL and bound values.
	 */
	List<Map<String, Object>> queryForMapList(ClasspathSqlResource sqlResource, Map<String, Object> params);

	List<Record> queryForRecords(ClasspathSqlResource sqlResource, Map<String, Object> params);

	/**
	 * Returns only the first row, like the string-based queryFirstRecord.
	 */
	Record queryFirstRecord(ClasspathSqlResource sqlResource, Map<String, Object> params);

	List<Object[]> queryObjectArrayList(ClasspathSqlResource sqlResource, Map<String, Object> params);

	Object[] queryFirstObjectArray(ClasspathSqlResource sqlResource, Map<String, Object> params);

	/**
	 * Reads go through the cache; writes made elsewhere do not refresh entries already cached.
	 */
	Map<String, Object> queryFirstForMap(ClasspathSqlResource sqlResource, Map<String, Object> params);

	<T> List<T> query(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

	<T> T queryFirst(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

	<T> List<T> queryObjectList(ClasspathSqlResource sqlResource, Map<String, Object> params, Class<T> clz);

}
