/*
 * Returns one Record, or null, from truelyDatasource via DaoHelper. A non-blank nativeSql is
 * expanded by SqlParser.parseSql and run with positional values; otherwise the sql resource runs
 * with the params map. useCache picks the cached calls.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.List;
import java.util.Map;

public class RecordQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker{
	
	public RecordQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> returnType, String nativeSql, boolean useCache) {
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
				// The cached native path fetches a list of records and takes its head, so no rows
				// gives null.
				List<Record> records = DaoHelper.create(truelyDatasource).querySqlRecordsWithCache(truelyNativeSql, truelyParams);
				return records.isEmpty()?null:records.get(0);
			}
			
			return DaoHelper.create(truelyDatasource).queryRecordWithSql(truelyNativeSql, truelyParams);
		} else {
			if(useCache) {
				return DaoHelper.create(truelyDatasource).queryRecordWithCache(this.sql, this.params);
			}
			
			return DaoHelper.create(truelyDatasource).queryRecord(this.sql, this.params);
		}
	}
}
