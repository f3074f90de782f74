/*
 * Runs a query returning plain values of truelyReturnType on truelyDatasource through DaoHelper. A
 * non-blank nativeSql is expanded by SqlParser.parseSql into SQL text and positional values and
 * passed to queryObject or its cached variant; otherwise the sql resource with the params map goes
 * to queryObjectList or its cached variant, per useCache.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

public class ObjectListCommandInvoker extends AbstractQueryListCommandInvoker{
	
	public ObjectListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> truelyReturnType, String nativeSql, boolean useCache) {
		super(truelyDatasource, sql, params, truelyReturnType);
		this.nativeSql = nativeSql;
		this.useCache = useCache;
	}

	private String nativeSql;
	private boolean useCache;
	
	@Override
	public Object invoke() {
		boolean isNativeSql = this.nativeSql!=null && !"".equals(this.nativeSql.trim());
		
		if(isNativeSql) {
			// The parser gets params with a null third argument; index 0 is the SQL text, index 1
			// the Object[] values.
			Tuple t = SqlParser.parseSql(nativeSql, this.params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);

			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryObjectWithCache(truelyNativeSql, truelyReturnType, truelyParams);
			}
			
			return DaoHelper.create(truelyDatasource).queryObject(truelyNativeSql, truelyReturnType, truelyParams);
		} else {
			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryObjectListWithCache(this.sql, this.params, truelyReturnType);
			}
			
			return DaoHelper.create(truelyDatasource).queryObjectList(this.sql, this.params, truelyReturnType);
		}
	}
}
