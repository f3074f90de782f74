/*
 * Base for list queries: to the datasource, sql and params held by AbstractCommandInvoker it adds
 * the element class each row is mapped to.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import java.util.Map;

public abstract class AbstractQueryListCommandInvoker extends AbstractCommandInvoker {
	
	public AbstractQueryListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> truelyReturnType) {
		super(truelyDatasource, sql, params);
		this.truelyReturnType = truelyReturnType;
	}

	protected Class<?> truelyReturnType;
	
	public Class<?> getTruelyReturnType() {
		return truelyReturnType;
	}

	public void setTruelyReturnType(Class<?> truelyReturnType) {
		this.truelyReturnType = truelyReturnType;
	}

	
}
