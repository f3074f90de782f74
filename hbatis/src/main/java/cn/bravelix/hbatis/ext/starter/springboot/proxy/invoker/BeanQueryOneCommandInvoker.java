/*
 * Single-row bean query: DaoHelper.queryFirst runs the sql on the named datasource and maps the
 * result to returnType, the class passed to the constructor.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class BeanQueryOneCommandInvoker extends AbstractQueryOneCommandInvoker {

	public BeanQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params,Class<?> returnType) {
		super(truelyDatasource, sql, params, returnType);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(truelyDatasource).queryFirst(this.sql, this.params, this.returnType);
	}

}
