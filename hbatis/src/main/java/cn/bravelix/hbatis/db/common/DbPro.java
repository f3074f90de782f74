/*
 * Runs JDBC work on the data source registered under one name in JdbcResourceManager, resolved
 * again on every use. Queries, updates, batches and metadata checks go through call(), which takes
 * the connection that transactionWithReturn put in the thread-local TX_CONNECTIONS map for this
 * name, or else opens one and closes it afterwards. Queries funnel through rows() and first() with
 * a RowMapper that turns the current row into a Record, an array, a map or a mapped object. Entity
 * save, update and delete take their SQL and positional parameters from the dialect's builders.
 */
package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.db.dialect.Dialect;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.QueryMapper;
import cn.bravelix.hbatis.ds.DataSourceWrapper;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.kit.Ret;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JDBC engine of one registered data source. The data source is looked up by name on each call;
 * inside a transaction every call of the thread uses the transaction's connection.
 */
public class DbPro implements DbOper, DbMapper {

	/**
	 * data source name -> connection of the running transaction, per thread
	 */
	private static final ThreadLocal<Map<String, Connection>> TX_CONNECTIONS = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Only the name is kept; the wrapper is resolved on each use, so the same DbPro follows
	 * whatever data source is registered under this name at call time.
	 */
	private final String dataSourceName;

	public DbPro(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * Throws HbatisException instead of returning null, so a missing registration fails here with
	 * the name in the message.
	 */
	private DataSourceWrapper getDataSourceWrapper() {
		DataSourceWrapper wrapper = JdbcResourceManager.get().get(dataSourceName);
		if (wrapper == null)
			throw new HbatisException("no data source named " + dataSourceName);
		return wrapper;
	}

	public Dialect getDialect() {
		return getDataSourceWrapper().getDialect();
	}

	/**
	 * Runs on the transaction's connection if the thread has one, else on a new connection
	 * closed afterwards.
	 */
	public <T> T call(Callable<T> callable) {
		// txConn is kept apart from conn so the finally block closes only a connection this call
		// opened; the transaction's connection stays open for later calls of the transaction.
		Connection txConn = TX_CONNECTIONS.get().get(dataSourceName);
		Connection conn = txConn;
		try {
			if (conn == null)
				conn = getDataSourceWrapper().getDataSource().getConnection();
			return callable.call(conn);
		} catch (SQLException e) {
			// SQLExceptions from opening the connection or from the callable are rethrown
			// unchecked as HbatisException with the same message and cause.
			throw new HbatisException(e.getMessage(), e);
		} finally {
			if (txConn == null && conn != null)
				close(conn);
		}
	}

	/**
	 * Close failures are logged and swallowed so they never replace the result or the exception of
	 * the work itself.
	 */
	private static void close(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			GLog.error("close connection error", e);
		}
	}

	/**
	 * Maps the row the ResultSet is positioned on; rows() advances the cursor, so a mapper that
	 * calls next() would skip rows.
	 */
	private interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	/**
	 * With returnKeys the statement is prepared to hand back generated keys, which save() reads.
	 * If binding fails the statement is closed here, because the caller's try-with-resources has
	 * not received it yet.
	 */
	private static PreparedStatement prepare(Connection conn, String sql, Object[] params, boolean returnKeys) throws SQLException {
		GLog.debug("sql:{}, params:{}", sql, params);
		PreparedStatement ps = returnKeys ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);
		try {
			fill(ps, params);
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	/**
	 * Binds by position: params[0] goes to the first ?, through setObject so the driver picks the
	 * SQL type; a null array binds nothing.
	 */
	private static void fill(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}

	/**
	 * Reads every row, or only the first when firstOnly is set, so first() stops without reading
	 * the rest. Statement and result set close before call() releases the connection.
	 */
	private <T> List<T> rows(String sql, Object[] params, boolean firstOnly, RowMapper<T> rowMapper) {
		return call(conn -> {
			try (PreparedStatement ps = prepare(conn, sql, params, false); ResultSet rs = ps.executeQuery()) {
				List<T> list = new ArrayList<>();
				while (rs.next()) {
					list.add(rowMapper.map(rs));
					if (firstOnly)
						break;
				}
				return list;
			}
		});
	}

	/**
	 * Answers null when there is no row, so a first row whose mapper answers null looks the same
	 * as no row.
	 */
	private <T> T first(String sql, Object[] params, RowMapper<T> rowMapper) {
		List<T> list = rows(sql, params, true, rowMapper);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Keys are column labels, so "select x as name" gives "name"; two columns with the same label
	 * keep the later value at the position of the first.
	 */
	private static Record toRecord(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		Record record = new Record();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			record.set(md.getColumnLabel(i), rs.getObject(i));
		}
		return record;
	}

	/**
	 * JDBC columns are 1-based, so array index i reads column i + 1.
	 */
	private static Object[] toArray(ResultSet rs) throws SQLException {
		Object[] row = new Object[rs.getMetaData().getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}

	/* ========== DbQuery ========== */

	@Override
	public Record queryFirstRecord(String sql, Object... params) {
		return first(sql, params, DbPro::toRecord);
	}

	@Override
	public List<Record> queryRecords(String sql, Object... params) {
		return rows(sql, params, false, DbPro::toRecord);
	}

	@Override
	public List<Object[]> query(String sql, Object... params) {
		return rows(sql, params, false, DbPro::toArray);
	}

	@Override
	public List<Map<String, Object>> queryMap(String sql, Object... params) {
		// The Record's ordered column map is used as the row map.
		return rows(sql, params, false, rs -> toRecord(rs).getColumns());
	}

	@Override
	public Object[] queryFirst(String sql, Object... params) {
		return first(sql, params, DbPro::toArray);
	}

	@Override
	public Map<String, Object> queryFirstMap(String sql, Object... params) {
		return first(sql, params, rs -> toRecord(rs).getColumns());
	}

	/* ========== MapperQuery, ObjectQuery ========== */

	@Override
	public <T> List<T> query(String sql, QueryMapper<T> mapper, Object... params) {
		return rows(sql, params, false, mapper::map);
	}

	@Override
	public <T> T queryFirst(String sql, QueryMapper<T> mapper, Object... params) {
		return first(sql, params, mapper::map);
	}

	/**
	 * The first column of each row, converted to clz (int.class too).
	 */
	@Override
	public <T> List<T> queryObject(String sql, Class<T> clz, Object... params) {
		return rows(sql, params, false, ModelBuilder.buildQueryMapper(clz)::map);
	}

	@Override
	public <T> T queryFirstObject(String sql, Class<T> clz, Object... params) {
		return first(sql, params, ModelBuilder.buildQueryMapper(clz)::map);
	}

	/* ========== DbOper ========== */

	@Override
	public boolean existTable(String schemaName, String tableName) {
		// tableName is a JDBC metadata pattern, so _ and % act as wildcards; a null schemaName
		// does not narrow the search.
		return call(conn -> {
			DatabaseMetaData meta = conn.getMetaData();
			try (ResultSet rs = inCatalogs(meta) ? meta.getTables(schemaName, null, tableName, null) : meta.getTables(null, schemaName, tableName, null)) {
				return rs.next();
			}
		});
	}

	@Override
	public boolean existTableColumn(String schemaName, String tableName, String columName) {
		return call(conn -> {
			DatabaseMetaData meta = conn.getMetaData();
			try (ResultSet rs = inCatalogs(meta) ? meta.getColumns(schemaName, null, tableName, columName) : meta.getColumns(null, schemaName, tableName, columName)) {
				return rs.next();
			}
		});
	}

	// MySQL and MariaDB drivers keep databases as catalogs: there the name narrows by catalog, elsewhere by schema
	private static boolean inCatalogs(DatabaseMetaData meta) throws SQLException {
		return meta.supportsCatalogsInTableDefinitions() && !meta.supportsSchemasInTableDefinitions();
	}

	@Override
	public boolean transaction(ITransaction transaction) {
		Ret ret = transactionWithReturn(transaction);
		// nested: the outcome of the inner run
		return ret.isNestedTransaction() ? ((Ret) ret.getData()).isSuccess() : ret.isSuccess();
	}

	/**
	 * Commits when run() answers a successful Ret, else rolls back. Inside a running transaction
	 * of the same data source the call joins it: the answer is a successful Ret, marked nested,
	 * whose data is the inner Ret, and the outer transaction commits or rolls back.
	 */
	@Override
	public Ret transactionWithReturn(ITransaction transaction) {
		// The map is per thread, so a transaction on one data source is not joined by calls on
		// other data sources or by other threads.
		Map<String, Connection> txConnections = TX_CONNECTIONS.get();
		if (txConnections.containsKey(dataSourceName)) {
			// The inner run shares the outer connection and neither commits nor rolls back; an
			// exception inside it is caught by run() and kept in the data, so it does not reach
			// the outer run.
			Ret nested = Ret.success();
			nested.setData(run(transaction));
			nested.setNestedTransaction(true);
			return nested;
		}
		Connection conn = null;
		// The old isolation level is read only when a new one is set, so the finally block
		// restores it only in that case.
		Integer isolation = transaction.transactionIsolation();
		Integer oldIsolation = null;
		try {
			conn = getDataSourceWrapper().getDataSource().getConnection();
			if (isolation != null) {
				oldIsolation = conn.getTransactionIsolation();
				conn.setTransactionIsolation(isolation);
			}
			// Auto-commit goes off before the connection is published in the map, so every call()
			// that joins already runs inside the transaction.
			conn.setAutoCommit(false);
			txConnections.put(dataSourceName, conn);
			// run() turns Exceptions into an error Ret, so only Errors escape here; any Ret that
			// is not a success rolls back.
			Ret ret = run(transaction);
			if (ret.isSuccess()) {
				conn.commit();
			} else {
				conn.rollback();
			}
			return ret;
		} catch (SQLException e) {
			GLog.error("transaction error", e);
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException re) {
					GLog.error("rollback error", re);
				}
			}
			return Ret.error(Ret.ERROR_CODE, e.getMessage(), e);
		} finally {
			// Removed first, even when an Error escapes, so later calls of this thread open their
			// own connections again.
			txConnections.remove(dataSourceName);
			if (conn != null) {
				try {
					// undoes what an Error from run() left: setAutoCommit(true) would commit it
					conn.rollback();
					// Auto-commit and isolation are put back as they were before close.
					conn.setAutoCommit(true);
					if (oldIsolation != null)
						conn.setTransactionIsolation(oldIsolation);
				} catch (SQLException e) {
					GLog.error("reset connection error", e);
				}
				close(conn);
			}
		}
	}

	/**
	 * An exception from run() becomes an error Ret.
	 */
	private static Ret run(ITransaction transaction) {
		// Exception includes RuntimeException; Errors pass through to transactionWithReturn's
		// finally block.
		try {
			return transaction.run();
		} catch (Exception e) {
			GLog.error("transaction run error", e);
			return Ret.error(Ret.ERROR_CODE, e.getMessage(), e);
		}
	}

	@Override
	public Serializable save(String sql, Object... params) {
		return call(conn -> {
			try (PreparedStatement ps = prepare(conn, sql, params, true)) {
				ps.executeUpdate();
				try (ResultSet rs = ps.getGeneratedKeys()) {
					return rs.next() ? (Serializable) rs.getObject(1) : null;
				}
			}
		});
	}

	@Override
	public int update(String sql, Object... params) {
		return call(conn -> {
			try (PreparedStatement ps = prepare(conn, sql, params, false)) {
				return ps.executeUpdate();
			}
		});
	}

	@Override
	public Serializable updateWithReturnPk(String sql, Object... params) {
		// Same path as save(sql, params): runs the statement and answers the generated key.
		return save(sql, params);
	}

	@Override
	public boolean execute(String sql, Object... params) {
		// Answers true whenever the statement ran without an exception, whether or not it produced
		// a result set.
		return call(conn -> {
			try (PreparedStatement ps = prepare(conn, sql, params, false)) {
				ps.execute();
				return true;
			}
		});
	}

	@Override
	public boolean executeLargeUpdate(List<String> sqlList) {
		// Runs each string without parameters, in list order, on one Statement; a failure stops
		// the rest and throws HbatisException, and earlier statements are not undone here.
		return call(conn -> {
			try (Statement st = conn.createStatement()) {
				for (String sql : sqlList) {
					GLog.debug("sql:{}", sql);
					st.executeUpdate(sql);
				}
				return true;
			}
		});
	}

	@Override
	public int[] batch(String sqlTemplate, Object[][] params) {
		// With Integer.MAX_VALUE only the last index triggers executeBatch, so all rows go in one
		// batch.
		return batch(sqlTemplate, params, Integer.MAX_VALUE);
	}

	@Override
	public int[] batch(String sqlTemplate, Object[][] params, int batchSize) {
		// Flushes every batchSize rows and at the last row. Example: 5 rows, batchSize 2 flush
		// after rows 2, 4 and 5, giving three count arrays joined into 5 counts. An empty params
		// array executes nothing and answers an empty array.
		return call(conn -> {
			GLog.debug("batch sql:{}", sqlTemplate);
			try (PreparedStatement ps = conn.prepareStatement(sqlTemplate)) {
				List<int[]> results = new ArrayList<>();
				for (int i = 0; i < params.length; i++) {
					fill(ps, params[i]);
					ps.addBatch();
					if ((i + 1) % batchSize == 0 || i == params.length - 1)
						results.add(ps.executeBatch());
				}
				return concat(results);
			}
		});
	}

	@Override
	public int[] batch(List<String> sqlList, int batchSize) {
		return call(conn -> {
			try (Statement st = conn.createStatement()) {
				List<int[]> results = new ArrayList<>();
				for (int i = 0; i < sqlList.size(); i++) {
					GLog.debug("batch sql:{}", sqlList.get(i));
					st.addBatch(sqlList.get(i));
					if ((i + 1) % batchSize == 0 || i == sqlList.size() - 1)
						results.add(st.executeBatch());
				}
				return concat(results);
			}
		});
	}

	@Override
	public int[] batch(List<String> sqlList) {
		return batch(sqlList, Integer.MAX_VALUE);
	}

	/**
	 * Joins the per-flush count arrays in order, so index k of the result belongs to the k-th
	 * statement added.
	 */
	private static int[] concat(List<int[]> results) {
		return results.stream().flatMapToInt(Arrays::stream).toArray();
	}

	/* ========== DbMapper: SQL from the dialect ========== */

	@Override
	public <T> int update(T entity) {
		// update(sql) without params binds here: a String is SQL, not an entity
		if (entity instanceof String)
			return update((String) entity, new Object[0]);
		// The Tuple holds the SQL at 0 and its positional parameters at 1.
		Tuple tp = getDialect().buildUpdateSQL(entity);
		return update(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public <T> Serializable save(T entity) {
		// As in update(T): a String is run as SQL without parameters.
		if (entity instanceof String)
			return save((String) entity, new Object[0]);
		Tuple tp = getDialect().buildInsertSQL(entity);
		return save(tp.get(0), (Object[]) tp.get(1));
	}

	@Override
	public <T> int delete(T entity) {
		// There is no String case here, so a String goes to the dialect's buildDeleteSQL like any
		// entity.
		Tuple tp = getDialect().buildDeleteSQL(entity);
		return update(tp.get(0), (Object[]) tp.get(1));
	}
}
