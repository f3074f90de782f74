package cn.bravelix.hbatis.ext.proxy.invoker;

import java.util.Map;

/**
 * Holds the datasource, the sql and the merged params of one call.
 */
public abstract class AbstractCommandInvoker implements CommandInvoker {

	public AbstractCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params) {
		this.truelyDatasource = truelyDatasource;
		this.sql = sql;
		this.params = params;
	}

	protected String truelyDatasource;
	protected String sql;
	protected Map<String, Object> params;

	@Override
	public void releaseResource() {
		this.truelyDatasource = null;
		this.sql = null;
		this.params = null;
	}
}
