/*
 * Single-value query: DaoHelper.queryFirstObject runs the sql on the named datasource and converts
 * the result to returnType.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class ObjectQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker {

	public ObjectQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params,Class<?> returnType) {
		super(truelyDatasource, sql, params, returnType);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(truelyDatasource).queryFirstObject(this.sql, this.params, this.returnType);
	}

}
