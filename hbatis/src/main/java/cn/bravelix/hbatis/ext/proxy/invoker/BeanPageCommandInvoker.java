/*
 * Runs a paged query whose rows are mapped to the method's element type. When nativeSql has text,
 * it is first parsed with the call's params into ? SQL and positional values. Otherwise the sql
 * value and the params map go to DaoHelper unchanged.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

import cn.bravelix.hbatis.ext.parse.SqlParser;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Tuple;

import java.util.Map;

public class BeanPageCommandInvoker extends AbstractQueryListCommandInvoker {

	public BeanPageCommandInvoker(String truelyDatasource, String sql, Map<String, Object> params, int pageNumber, int pageSize, Class<?> truelyReturnType, String nativeSql) {
		super(truelyDatasource, sql, params, truelyReturnType);
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.nativeSql = nativeSql;
	}

	private int pageNumber;
	private int pageSize;
	private String nativeSql;

	@Override
	public Object invoke() {
		// Whitespace-only native text counts as absent, so the sql path is taken.
		boolean isNativeSql = this.nativeSql!=null && !"".equals(this.nativeSql.trim());

		if(isNativeSql) {
			Tuple t = SqlParser.parseSql(nativeSql, this.params, null);
			String truelyNativeSql = (String) t.getObject(0);
			Object[] truelyParams = (Object[]) t.getObject(1);
			return DaoHelper.create(truelyDatasource).queryPage(truelyNativeSql, pageNumber, pageSize, truelyReturnType, truelyParams);
		}
		return DaoHelper.create(truelyDatasource).queryPage(this.sql, pageNumber, pageSize, this.params, truelyReturnType);
	}
}
