/*
 * Returns a single plain value of returnType from truelyDatasource. Both branches call
 * queryFirstObject, or its cached form when useCache is set: the native one with SQL text and an
 * Object[] built by SqlParser.parseSql, the other with the sql resource and params map.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

public class ObjectQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker{

	public ObjectQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> returnType, String nativeSql, boolean useCache) {
		super(truelyDatasource, sql, params, returnType);
		this.nativeSql = nativeSql;
		this.useCache = useCache;
	}

	private String nativeSql;
	private boolean useCache;
	
	@Override
	public Object invoke() {
		boolean isNativeSql = this.nativeSql!=null && !"".equals(this.nativeSql.trim());
		
		if(isNativeSql) {
			Tuple t = SqlParser.parseSql(nativeSql, this.params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);

			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryFirstObjectWithCache(truelyNativeSql, returnType, truelyParams);
			}
			
			return DaoHelper.create(truelyDatasource).queryFirstObject(truelyNativeSql, returnType, truelyParams);
		} else {
			if(useCache) {
				// This overload takes the params map before the type, unlike the native call
				// above, which passes the type before the values.
				return DaoHelper.create(truelyDatasource).queryFirstObjectWithCache(this.sql, this.params, returnType);
			}
			
			return DaoHelper.create(truelyDatasource).queryFirstObject(this.sql, this.params, returnType);
		}
	}
}
