/*
 * Runs a query returning database records from truelyDatasource through DaoHelper;
 * truelyReturnType is not passed on, so rows stay records. A non-blank nativeSql is expanded by
 * SqlParser.parseSql into SQL text and positional values, otherwise the sql resource runs with
 * params. useCache selects the cached methods.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

public class RecordListCommandInvoker extends AbstractQueryListCommandInvoker{
	
	public RecordListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> truelyReturnType, String nativeSql, boolean useCache) {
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
			// Index 0 is the expanded SQL string, index 1 its positional Object[] values.
			Tuple t = SqlParser.parseSql(nativeSql, this.params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);

			if(useCache) {
				return DaoHelper.create(truelyDatasource).querySqlRecordsWithCache(truelyNativeSql, truelyParams);
			}
			
			return DaoHelper.create(truelyDatasource).queryRecordsWithSql(truelyNativeSql, truelyParams);
		} else {
			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryRecordsWithCache(this.sql, this.params);
			}
			
			return DaoHelper.create(truelyDatasource).queryRecords(this.sql, this.params);
		}
	}
}
