/*
 * Runs the stored sql and params as a DaoHelper execute call on the resolved datasource and
 * returns whatever that call returns.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class ExecuteCommandInvoker extends AbstractCommandInvoker {

	public ExecuteCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params) {
		super(truelyDatasource, sql, params);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(getTruelyDatasource()).execute(getSql(), getParams());
	}

}
