package cn.bravelix.hbatis.ext.proxy.invoker;

import java.util.Map;

/**
 * Holds the method's return type, the class one-row subclasses map the row to.
 */
public abstract class AbstractQueryOneCommandInvoker extends AbstractCommandInvoker {

	public AbstractQueryOneCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, Class<?> returnType) {
		super(truelyDatasource, sql, params);
		this.returnType = returnType;
	}

	protected Class<?> returnType;
}
