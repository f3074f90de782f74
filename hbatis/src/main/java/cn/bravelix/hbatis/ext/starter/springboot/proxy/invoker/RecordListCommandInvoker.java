/*
 * List query returning DaoHelper.queryRecords results; the constructor accepts truelyReturnType
 * but invoke passes only the sql and params on.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class RecordListCommandInvoker extends AbstractQueryListCommandInvoker {

	public RecordListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params,Class<?> truelyReturnType) {
		super(truelyDatasource, sql, params, truelyReturnType);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(truelyDatasource).queryRecords(this.sql, this.params);
	}

}
