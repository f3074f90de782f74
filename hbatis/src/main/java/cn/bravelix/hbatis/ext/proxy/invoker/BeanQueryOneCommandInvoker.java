/*
 * Returns one row, or null, mapped to returnType from truelyDatasource via DaoHelper. A non-blank
 * nativeSql is expanded by SqlParser.parseSql into SQL text and positional values; otherwise the
 * sql resource runs with the params map. useCache selects the cached first-row methods.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.List;
import java.util.Map;

public class BeanQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker{

	public BeanQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> returnType, String nativeSql, boolean useCache) {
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
				return DaoHelper.create(truelyDatasource).querySqlFirstWithCache(truelyNativeSql, returnType, truelyParams);
			}
			
			// Without a cache the native path fetches the whole list and keeps the first element:
			// an empty result gives null, three rows give the first.
			List<?> dataList = DaoHelper.create(truelyDatasource).querySqlList(truelyNativeSql, returnType, truelyParams);
			return dataList.isEmpty()?null:dataList.get(0);
		} else {
			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryFirstWithCache(this.sql, this.params, returnType);
			}
			
			return DaoHelper.create(truelyDatasource).queryFirst(this.sql, this.params, returnType);
		}
	}
}
