/*
 * Single-row query returning DaoHelper.queryRecord's result; the constructor accepts returnType
 * but invoke passes only the sql and params on.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class RecordQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker {

	public RecordQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params,Class<?> returnType) {
		super(truelyDatasource, sql, params, returnType);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(truelyDatasource).queryRecord(this.sql, this.params);
	}

}
