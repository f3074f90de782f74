/*
 * SQL Server dialect: it quotes names in brackets, pages with OFFSET/FETCH, and takes its DDL from
 * the SqlserverRepositoryUtil script split by Dialect.statements.
 */
package cn.bravelix.hbatis.db.dialect;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.ext.tool.SqlserverRepositoryUtil;
import cn.bravelix.hbatis.kit.Tuple;

public class SqlserverDialect implements Dialect {

	/**
	 * OFFSET/FETCH needs an ORDER BY, a neutral one is added when the query has none.
	 */
	@Override
	public Tuple buildPaginatorSql(String originSql, int pageNumber, int pageSize) {
		// The check is a case-insensitive text search, so an ORDER BY anywhere in the text, even
		// inside a subquery, stops the neutral ordering from being added.
		String sql = originSql.toUpperCase().contains("ORDER BY") ? originSql : originSql + " ORDER BY (SELECT 0)";
		// Page 3 of 10 binds OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY.
		return Tuple.apply(sql + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY", new Object[] { (pageNumber - 1) * pageSize, pageSize });
	}

	@Override
	public String getTable(Class<?> modelClass) {
		return "[" + ModelBuilder.getModelTable(modelClass) + "]";
	}

	@Override
	public String getTableColumn(Class<?> modelClass, String name) {
		return "[" + Dialect.column(modelClass, name) + "]";
	}

	@Override
	public String[] buildCreateTableDDL(Class<?> modelClass) {
		return Dialect.statements(new SqlserverRepositoryUtil(modelClass).generateSql());
	}

	@Override
	public String[] buildModifyTableColumnDDL(Class<?> modelClass, String column) {
		return Dialect.statements(new SqlserverRepositoryUtil(modelClass).generateModifyTableColumnDDL(column));
	}

	@Override
	public String[] buildAddTableColumnDDL(Class<?> modelClass, String column) {
		return Dialect.statements(new SqlserverRepositoryUtil(modelClass).generateAddTableColumnDDL(column));
	}

	@Override
	public String buildValidateQuery() {
		return "SELECT 1";
	}
}
