/*
 * Registers a default and a named test database, each with its own simple_item table, and checks
 * that DefaultSimpleDaoService uses the default while ds(name) returns a facade bound to the named
 * one. Rows added through one facade must not show up through the other.
 */
package cn.bravelix.hbatis.ext.starter.util;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.plugin.PluginStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The simple facade reaches the default and a named data source.
 */
class DefaultSimpleDaoServiceTest {

	private static PluginStarter main;
	private static PluginStarter second;

	/**
	 * Maps to simple_item; id is filled by auto_increment, so new items leave it null.
	 */
	@Table("simple_item")
	public static class Item {
		Long id;
		String name;

		Item() {
		}

		Item(String name) {
			this.name = name;
		}
	}

	@BeforeAll
	static void start() {
		main = TestDb.register(null, "simplemain");
		second = TestDb.register("simplesecond", "simplesecond");
		// null stands for the default data source.
		for (String ds : new String[] { null, "simplesecond" }) {
			DaoHelper.create(ds).execute("create table simple_item (id bigint auto_increment primary key, name varchar(20))");
		}
	}

	@AfterAll
	static void stop() {
		second.stop();
		main.stop();
	}

	@Test
	void eachFacadeReachesItsDataSource() {
		SimpleDaoService dao = new DefaultSimpleDaoService();
		SimpleDaoService other = dao.ds("simplesecond");
		// ds hands back the same facade for a repeated name, and an empty name gives back the
		// facade itself.
		assertSame(other, dao.ds("simplesecond"));
		assertSame(dao, dao.ds(""));
		assertEquals("simplesecond", other.create().getDatasourceName());

		assertNotNull(dao.addObject(new Item("in main")));
		assertTrue(other.justAdd(new Item("in second")));
		assertEquals("in main", dao.query(dao.createFS(Item.class)).get(0).name);
		assertEquals("in second", other.queryFirst(other.createFS(Item.class)).name);
		// Each table holds exactly the one row added through its own facade.
		assertEquals(1, dao.count(dao.createFS(Item.class)));
		assertEquals(1, other.count(other.createFS(Item.class)));
	}
}
