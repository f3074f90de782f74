/*
 * Runs the stored sql with its params on the datasource named by truelyDatasource through
 * DaoHelper.queryList, mapping each row to truelyReturnType, and returns the resulting list.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class BeanListCommandInvoker extends AbstractQueryListCommandInvoker {

	public BeanListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params,Class<?> truelyReturnType) {
		super(truelyDatasource, sql, params, truelyReturnType);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(truelyDatasource).queryList(this.sql, params, truelyReturnType);
	}

}
