/*
 * Base for list queries: passes datasource, sql and params to AbstractCommandInvoker and adds the
 * element class each row is mapped to.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

import java.util.Map;

public abstract class AbstractQueryListCommandInvoker extends AbstractCommandInvoker {
	protected Class<?> truelyReturnType;

	public AbstractQueryListCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> truelyReturnType) {
		super(truelyDatasource, sql, params);
		this.truelyReturnType = truelyReturnType;
	}

	public Class<?> getTruelyReturnType() {
		return truelyReturnType;
	}

	/**
	 * Replacing the element type after construction takes effect because subclasses read the field
	 * when invoke runs.
	 */
	public void setTruelyReturnType(Class<?> truelyReturnType) {
		this.truelyReturnType = truelyReturnType;
	}

}
