/*
 * Runs fluent FS queries through DaoService on an H2 data source that uses the same table as
 * DaoServiceTest. Five users are inserted, and later steps depend on the rows that earlier steps
 * left behind. The test covers select, single-field queries, count, update, delete and paging.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.OrderBy;
import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.fs.MysqlFS;
import cn.bravelix.hbatis.ext.common.repository.DaoServiceTest.User;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.plugin.PluginStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Fluent SQL run on H2.
 */
class FluentSqlTest {

	private static PluginStarter main;

	@BeforeAll
	static void start() {
		main = TestDb.register(null, "fluentmain");
		DaoHelper.create().execute(DaoServiceTest.DDL);
	}

	@AfterAll
	static void stop() {
		main.stop();
	}

	@Test
	void fluentSqlOnH2() {
		DaoService dao = DaoHelper.create();
		// createFS hands out the MySQL form of FS for this data source.
		assertInstanceOf(MysqlFS.class, DaoHelper.createFS(User.class));
		for (String name : Arrays.asList("ann", "bob", "cid", "dan", "eve")) {
			// Age comes from the first letter: ann 20, bob 21, cid 22, dan 23, eve 24.
			Object key = dao.insert(dao.createFS(User.class).set("name", name).set("age", name.charAt(0) - 'a' + 20).set("active", true));
			assertNotNull(key);
		}

		List<User> users = dao.query(dao.createFS(User.class).where("age", ">", 20).eq("active", true)
				.orderBy("age", OrderBy.DESC).limit(2));
		assertEquals(Arrays.asList("eve", "dan"), users.stream().map(u -> u.name).collect(Collectors.toList()));
		assertNotNull(users.get(0).getGmtCreate());

		// One selected column maps rows to its values, here the ages 20 and 21.
		List<Integer> ages = dao.queryObject(dao.createFS(User.class).select("age").where("age", "<", 22).orderBy("age", OrderBy.ASC));
		assertEquals(Arrays.asList(20, 21), ages);
		String first = dao.queryFirstObject(dao.createFS(User.class).select("name").eq("age", 22));
		assertEquals("cid", first);
		// cid, dan and eve have age 22 or more.
		assertEquals(3, dao.count(dao.createFS(User.class).where("age", ">=", 22)));

		// ann and bob are set inactive.
		assertEquals(2, dao.update(dao.createFS(User.class).set("active", false).where("age", "<", 22)));
		FS<User> active = dao.createFS(User.class).eq("active", true).orderBy("age", OrderBy.ASC).limit(2);
		// The count ignores the limit of 2 and counts cid, dan and eve.
		assertEquals(3, dao.count(active));
		assertEquals(Arrays.asList("cid", "dan"), dao.query(active).stream().map(u -> u.name).collect(Collectors.toList()));
		assertEquals(1, dao.delete(dao.createFS(User.class).eq("name", "bob")));

		FS<User> fs = dao.createFS(User.class).where("age", ">", 0).orderBy("age", OrderBy.ASC);
		// With bob deleted, four rows remain; page 2 of size 3 holds only the fourth row, eve.
		Page<User> page = dao.queryPage(fs, 2, 3);
		assertEquals(4, page.getTotalRow());
		assertEquals(2, page.getTotalPage());
		assertEquals(Arrays.asList("eve"), page.getList().stream().map(u -> u.name).collect(Collectors.toList()));
	}
}
