/*
 * Runs a statement for the resolved datasource. When nativeSql has text, it is parsed into ? SQL
 * and an ordered value array and run on the datasource's service; otherwise the sql value and the
 * params map go to DaoHelper.execute.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

public class ExecuteCommandInvoker extends AbstractCommandInvoker {

	public ExecuteCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, String nativeSql) {
		super(truelyDatasource, sql, params);
		this.nativeSql = nativeSql;
	}

	private String nativeSql;

	@Override
	public Object invoke() {
		boolean isNativeSql = this.nativeSql!=null && !"".equals(this.nativeSql.trim());

		if(isNativeSql) {
			Tuple t = SqlParser.parseSql(nativeSql, this.params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);
			// DaoService has no positional execute: run it on the service of the same datasource
			String ds = DaoHelper.create(truelyDatasource).getDatasourceName();
			return HbatisServiceManager.getHbatisService().use(ds).execute(truelyNativeSql, truelyParams);
		}
		return DaoHelper.create(truelyDatasource).execute(this.sql, this.params);
	}
}
