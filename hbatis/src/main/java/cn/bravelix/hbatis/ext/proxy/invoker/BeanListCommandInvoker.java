/*
 * Runs a list query on truelyDatasource through DaoHelper, mapping rows to truelyReturnType. A
 * non-blank nativeSql is first expanded by SqlParser.parseSql against params into SQL text and
 * positional values, then run; otherwise the sql resource and the params map go to DaoHelper.
 * useCache picks the cached variant in either branch.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

public class BeanListCommandInvoker extends AbstractQueryListCommandInvoker{
	
	public BeanListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> truelyReturnType, String nativeSql, boolean useCache) {
		super(truelyDatasource, sql, params, truelyReturnType);
		this.nativeSql = nativeSql;
		this.useCache = useCache;
	}

	private String nativeSql;
	private boolean useCache;
	
	@Override
	public Object invoke() {
		// Same blank test as MethodMetadata, so whitespace-only nativeSql falls through to the sql
		// resource.
		boolean isNativeSql = this.nativeSql!=null && !"".equals(this.nativeSql.trim());
		
		if(isNativeSql) {
			// Index 0 holds the final SQL string, index 1 an Object[] of positional values.
			Tuple t = SqlParser.parseSql(nativeSql, this.params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);

			if(useCache) {
				return DaoHelper.create(truelyDatasource).querySqlListWithCache(truelyNativeSql, truelyReturnType, truelyParams);
			}
			
			return DaoHelper.create(truelyDatasource).querySqlList(truelyNativeSql, truelyReturnType, truelyParams);
		} else {
			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryListWithCache(this.sql, this.params, truelyReturnType);
			}
			
			return DaoHelper.create(truelyDatasource).queryList(this.sql, this.params, truelyReturnType);
		}
	}
}
