package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.kit.Ret;

import java.io.Serializable;
import java.util.List;

/**
 * Database operation
 * 
 *
 */
public interface DbOper extends DbQuery {

	/**
	 * Structural checks and writes. Writes return a generated key (save, updateWithReturnPk), a
	 * row count (update), per-statement counts (batch) or a success flag.
	 */
	boolean existTable(String schemaName, String tableName);

	/**
	 * Arguments go in order: schema, table, then column name.
	 */
	boolean existTableColumn(String schemaName, String tableName, String columName);

	// Executing a transaction
	boolean transaction(ITransaction transaction);

	// Execute a transaction
	Ret transactionWithReturn(ITransaction transaction);

	/* ========== update api ============================ */

	// step.1 insert, while return PrimaryKey
	Serializable save(String sql, Object... params);

	// step.2 Update(insert update delete)
	int update(String sql, Object... params);

	// step.3 Update (insert update delete) return auto increased PrimaryKey
	Serializable updateWithReturnPk(String sql, Object... params);

	// CREATE TABLE / DROP TABLE / DENY ...
	boolean execute(String sql, Object... params);

	// Batch update
	boolean executeLargeUpdate(List<String> sqlList);

	// Batch update
	int[] batch(String sqlTemplate, Object[][] params);

	// Batch update
	int[] batch(String sqlTemplate, Object[][] params, int batchSize);

	// Batch update
	int[] batch(List<String> sqlList, int bathSize);

	// Batch update
	int[] batch(List<String> sqlList);

}
