/*
 * MySQL dialect: it quotes names in backticks, pages with LIMIT offset, count, and takes its DDL
 * from the MysqlRepositoryUtil script split by Dialect.statements.
 */
package cn.bravelix.hbatis.db.dialect;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.ext.tool.MysqlRepositoryUtil;
import cn.bravelix.hbatis.kit.Tuple;

public class MysqlDialect implements Dialect {

	@Override
	public Tuple buildPaginatorSql(String originSql, int pageNumber, int pageSize) {
		// The offset is (page - 1) * size, so page 3 of 10 binds LIMIT 20, 10, and page 1 starts
		// at offset 0.
		return Tuple.apply(originSql + " LIMIT ?, ?", new Object[] { (pageNumber - 1) * pageSize, pageSize });
	}

	@Override
	public String getTable(Class<?> modelClass) {
		return "`" + ModelBuilder.getModelTable(modelClass) + "`";
	}

	@Override
	public String getTableColumn(Class<?> modelClass, String name) {
		return "`" + Dialect.column(modelClass, name) + "`";
	}

	@Override
	public String[] buildCreateTableDDL(Class<?> modelClass) {
		return Dialect.statements(new MysqlRepositoryUtil(modelClass).generateSql());
	}

	@Override
	public String[] buildModifyTableColumnDDL(Class<?> modelClass, String column) {
		return Dialect.statements(new MysqlRepositoryUtil(modelClass).generateModifyTableColumnDDL(column));
	}

	@Override
	public String[] buildAddTableColumnDDL(Class<?> modelClass, String column) {
		return Dialect.statements(new MysqlRepositoryUtil(modelClass).generateAddTableColumnDDL(column));
	}

	@Override
	public String buildValidateQuery() {
		return "SELECT 1";
	}
}
