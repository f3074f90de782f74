/*
 * Oracle dialect: it uses double-quoted upper-case names, ROWNUM paging, FROM DUAL for the
 * validate query, and DDL from OracleRepositoryUtil split by Dialect.statements.
 */
package cn.bravelix.hbatis.db.dialect;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.ext.tool.OracleRepositoryUtil;
import cn.bravelix.hbatis.kit.Tuple;

/**
 * Names are quoted in upper case, as OracleRepositoryUtil creates them.
 */
public class OracleDialect implements Dialect {

	@Override
	public Tuple buildPaginatorSql(String originSql, int pageNumber, int pageSize) {
		// The inner ROWNUM filter caps the rows at page * size and the outer filter skips the
		// earlier pages. Page 3 of 10 binds 30 and 20 and returns rows 21 to 30. The rn_ column is
		// part of each result row.
		String sql = "SELECT * FROM (SELECT t_.*, ROWNUM rn_ FROM (" + originSql + ") t_ WHERE ROWNUM <= ?) WHERE rn_ > ?";
		return Tuple.apply(sql, new Object[] { pageNumber * pageSize, (pageNumber - 1) * pageSize });
	}

	@Override
	public String getTable(Class<?> modelClass) {
		return "\"" + ModelBuilder.getModelTable(modelClass).toUpperCase() + "\"";
	}

	@Override
	public String getTableColumn(Class<?> modelClass, String name) {
		return "\"" + Dialect.column(modelClass, name).toUpperCase() + "\"";
	}

	@Override
	public String[] buildCreateTableDDL(Class<?> modelClass) {
		return Dialect.statements(new OracleRepositoryUtil(modelClass).generateSql());
	}

	/**
	 * A null script reaches Dialect.statements and becomes an empty array, so no statement is
	 * returned.
	 */
	@Override
	public String[] buildModifyTableColumnDDL(Class<?> modelClass, String column) {
		// the generator gives null for id
		return Dialect.statements(new OracleRepositoryUtil(modelClass).generateModifyTableColumnDDL(column));
	}

	@Override
	public String[] buildAddTableColumnDDL(Class<?> modelClass, String column) {
		return Dialect.statements(new OracleRepositoryUtil(modelClass).generateAddTableColumnDDL(column));
	}

	@Override
	public String buildValidateQuery() {
		return "SELECT 1 FROM DUAL";
	}
}
