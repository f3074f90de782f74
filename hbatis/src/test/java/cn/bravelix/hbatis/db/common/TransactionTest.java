/*
 * Tests transactions on the default H2 data source, registered with a plugin that sets
 * SERIALIZABLE isolation. Each test starts from an empty table, counts rows through the service,
 * and checks that a success commits. Error results, exceptions and Errors all roll back. A nested
 * call joins the outer transaction, and the isolation level applies only inside a transaction.
 */
package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.kit.Ret;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactions on the thread-bound connection.
 */
class TransactionTest {

	private static PluginStarter starter;
	private static HbatisService db;

	@BeforeAll
	static void start() {
		// The plugin's level is applied to the connection only while a transaction runs; see the
		// last test.
		starter = TestDb.register(null, "transaction", new TransactionIsolationPlugin(Connection.TRANSACTION_SERIALIZABLE));
		db = HbatisServiceManager.getHbatisService();
		db.execute("create table transaction_t (v int)");
	}

	@AfterAll
	static void stop() {
		db.execute("drop table transaction_t");
		starter.stop();
	}

	@BeforeEach
	void clear() {
		// Each test counts rows from zero, so leftover rows from an earlier test are removed
		// first.
		db.execute("delete from transaction_t");
	}

	/**
	 * The count is read as Long, and callers compare it with int literals.
	 */
	private static long count() {
		return db.queryFirstObject("select count(*) from transaction_t", Long.class);
	}

	private static void insert(int v) {
		db.update("insert into transaction_t values (?)", v);
	}

	@Test
	void commitsOnSuccess() {
		// transaction reduces the Ret to a boolean: true when it succeeded and was committed.
		assertTrue(db.transaction(() -> {
			insert(1);
			insert(2);
			return Ret.success();
		}));
		assertEquals(2, count());
	}

	@Test
	void rollsBackOnAnErrorRetAndOnAnException() {
		// transactionWithReturn hands back the Ret; an error Ret rolls back the insert and keeps
		// its message.
		Ret ret = db.transactionWithReturn(() -> {
			insert(1);
			return Ret.error("stop");
		});
		assertFalse(ret.isSuccess());
		assertEquals("stop", ret.getError());
		assertEquals(0, count());

		IllegalStateException boom = new IllegalStateException("boom");
		// A thrown exception is caught, the work is rolled back, and the same exception object is
		// kept as the cause.
		ret = db.transactionWithReturn(() -> {
			insert(1);
			throw boom;
		});
		assertFalse(ret.isSuccess());
		assertSame(boom, ret.getCause());
		assertEquals(0, count());

		// an Error passes through, the work undone
		assertThrows(AssertionError.class, () -> db.transaction(() -> {
			insert(1);
			throw new AssertionError("error");
		}));
		assertEquals(0, count());
	}

	@Test
	void nestedTransactionJoinsTheOuterOne() {
		// A one-slot array lets the lambda pass the inner result out.
		Ret[] inner = new Ret[1];
		Ret outer = db.transactionWithReturn(() -> {
			insert(1);
			// The inner call runs on the outer connection and does not commit by itself.
			inner[0] = db.transactionWithReturn(() -> {
				insert(2);
				return Ret.success();
			});
			// the inner write is seen on the shared connection, and undone with the outer one
			assertEquals(2, count());
			// An inner failure is reported as false while the outer transaction goes on.
			assertFalse(db.transaction(() -> Ret.error("inner fails")));
			return Ret.error("outer fails");
		});
		assertFalse(outer.isSuccess());
		// The inner result is a nested marker whose data holds the Ret that the inner lambda
		// returned.
		assertTrue(inner[0].isSuccess());
		assertTrue(inner[0].isNestedTransaction());
		assertTrue(((Ret) inner[0].getData()).isSuccess());
		// Both inner writes are undone because the outer Ret failed.
		assertEquals(0, count());
	}

	@Test
	void isolationLevelOfThePluginReachesTheConnection() {
		Ret ret = db.transactionWithReturn(() -> {
			Ret r = Ret.success();
			// call runs on the connection bound to the current transaction, so it sees the level
			// that was set.
			r.setData(db.call(Connection::getTransactionIsolation));
			return r;
		});
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, ret.getData());
		// outside a transaction the connection keeps its own level
		assertNotEquals(Connection.TRANSACTION_SERIALIZABLE, db.call(Connection::getTransactionIsolation));
	}
}
