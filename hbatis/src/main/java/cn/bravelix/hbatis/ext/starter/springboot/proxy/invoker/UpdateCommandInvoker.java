/*
 * Runs the stored sql and params as a DaoHelper update call on the resolved datasource and returns
 * that call's result unchanged.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import cn.bravelix.hbatis.ext.starter.util.DaoHelper;

import java.util.Map;

public class UpdateCommandInvoker extends AbstractCommandInvoker {

	public UpdateCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params) {
		super(truelyDatasource, sql, params);
	}

	@Override
	public Object invoke() {
		return DaoHelper.create(getTruelyDatasource()).update(getSql(), getParams());
	}

}
