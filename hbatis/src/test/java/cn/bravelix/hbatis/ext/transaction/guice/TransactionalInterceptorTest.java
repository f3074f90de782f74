/*
 * Binds TransactionalInterceptor through a Guice module to methods annotated with @Transactional
 * and checks the results on one test database. A normal return commits, and a thrown exception
 * rolls back and surfaces as TransactionException with the original message. A dynamic transaction
 * reaches the default source, and the isolation setting holds only inside the call.
 */
package cn.bravelix.hbatis.ext.transaction.guice;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.exception.TransactionException;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.ext.transaction.Transactional;
import cn.bravelix.hbatis.plugin.PluginStarter;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.matcher.Matchers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.*;

/**
 * @Transactional methods of a Guice-made object.
 */
class TransactionalInterceptorTest {

	private static PluginStarter main;

	/**
	 * Guice makes a subclass of this class to intercept its annotated methods, so it and those
	 * methods are public and not final.
	 */
	public static class Writer {

		@Transactional
		public int write(String msg) {
			return DaoHelper.create().updateWithSql("insert into guice_log(msg) values(?)", msg);
		}

		@Transactional
		public void writeThenFail() {
			// write is called on this, not through the proxy, so its insert runs inside this
			// method's transaction and is undone by the throw.
			write("lost");
			throw new IllegalStateException("boom");
		}

		// dynamic: the data source comes from the provider (the default one names none), not datasource()
		@Transactional(dynamic = true, datasource = "guicenone")
		public int dynamicWrite() {
			return write("dynamic");
		}

		@Transactional(transactionIsolation = Connection.TRANSACTION_SERIALIZABLE)
		public int isolation() {
			// Reports the isolation level of the connection in use inside the transaction.
			return DaoHelper.create().call(Connection::getTransactionIsolation);
		}
	}

	@BeforeAll
	static void start() {
		main = TestDb.register(null, "guicemain");
		DaoHelper.create().execute("create table guice_log (msg varchar(20))");
	}

	@AfterAll
	static void stop() {
		main.stop();
	}

	/**
	 * Runs outside any transaction, after the intercepted call has ended.
	 */
	private static long count(String msg) {
		return DaoHelper.create().queryFirstObject("select count(*) from guice_log where msg = ?", Long.class, msg);
	}

	@Test
	void commitsOnReturnAndRollsBackOnThrow() {
		// Only an instance from the injector passes calls through the interceptor; one made with
		// new would run without transactions.
		Writer writer = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bindInterceptor(Matchers.any(), Matchers.annotatedWith(Transactional.class), new TransactionalInterceptor());
			}
		}).getInstance(Writer.class);

		assertEquals(1, writer.write("kept"));
		assertEquals(1, count("kept"));

		TransactionException e = assertThrows(TransactionException.class, writer::writeThenFail);
		assertEquals("boom", e.getMessage());
		assertEquals(0, count("lost"));

		assertEquals(1, writer.dynamicWrite());
		assertEquals(1, count("dynamic"));

		assertEquals(Connection.TRANSACTION_SERIALIZABLE, writer.isolation());
		// Outside the intercepted call the level differs, so the interceptor's setting does not
		// linger on the connection.
		int outside = DaoHelper.create().call(Connection::getTransactionIsolation);
		assertNotEquals(Connection.TRANSACTION_SERIALIZABLE, outside);
	}
}
