/*
 * List query whose rows come back through DaoHelper.queryObjectList as values of truelyReturnType,
 * run against the datasource named at construction.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class ObjectListCommandInvoker extends AbstractQueryListCommandInvoker {

	public ObjectListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params,Class<?> truelyReturnType) {
		super(truelyDatasource, sql, params, truelyReturnType);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(truelyDatasource).queryObjectList(this.sql, this.params, this.truelyReturnType);
	}

}
