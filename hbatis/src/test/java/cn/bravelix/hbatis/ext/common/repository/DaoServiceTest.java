/*
 * Tests DaoService obtained from DaoHelper on two H2 data sources, the default and one named
 * daosecond. Both are given the same table, so results on one do not reach the other. It covers
 * model create, read, update and delete by key, field and number. It also covers the flag that
 * reads only active rows, SQL with named parameters including a missing value, and paging.
 */
package cn.bravelix.hbatis.ext.common.repository;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.model.GenericModel;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.plugin.PluginStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DaoService through DaoHelper on H2.
 */
class DaoServiceTest {

	/**
	 * Shared with FluentSqlTest; its columns match GenericModel's fields plus name and age.
	 */
	static final String DDL = "create table dao_user (id bigint auto_increment primary key, number varchar(20), active boolean,"
			+ " name varchar(20), age int, gmt_create timestamp, gmt_modify timestamp)";

	private static PluginStarter main;
	private static PluginStarter second;

	/**
	 * GenericModel supplies id, number, active and the timestamps; name and age are the only
	 * fields declared here.
	 */
	@Table("dao_user")
	public static class User extends GenericModel {
		String name;
		Integer age;

		/**
		 * A no-argument constructor used when rows are mapped back into User.
		 */
		User() {
		}

		/**
		 * Sets active to true, so the rows count as active for queries that read only active rows.
		 */
		User(String number, String name, int age) {
			setNumber(number);
			setActive(true);
			this.name = name;
			this.age = age;
		}
	}

	@BeforeAll
	static void start() {
		main = TestDb.register(null, "daomain");
		second = TestDb.register("daosecond", "daosecond");
		DaoHelper.create().execute(DDL);
		DaoHelper.create("daosecond").execute(DDL);
	}

	@AfterAll
	static void stop() {
		second.stop();
		main.stop();
	}

	@Test
	void modelByPkFieldAndNumber() {
		DaoService dao = DaoHelper.create();
		// add returns the model with its generated id filled in.
		User u = dao.add(new User("N-1", "ann", 30));
		assertNotNull(u.getId());
		assertEquals("ann", dao.get(u.getId(), User.class).name);
		assertEquals(30, dao.getByNumber("N-1", User.class).age);

		u.name = "amy";
		assertEquals(1, dao.update(u));
		assertEquals(u.getId(), dao.getByField(Pair.of("name", "amy"), User.class).getId());
		assertEquals("amy", dao.getRecordByField(Pair.of("number", "N-1"), User.class).get("name"));

		// justQueryActive adds active = true
		u.setActive(false);
		dao.update(u);
		// With true, the query also needs active = true, so the now inactive row is not found.
		assertNull(dao.get(u.getId(), User.class, true));
		assertNotNull(dao.get(u.getId(), User.class, false));
		// The same filter applies to field queries, giving an empty list.
		assertTrue(dao.getObjectByField(Arrays.asList(Pair.of("name", "amy")), User.class, true).isEmpty());

		assertEquals(1, dao.deleteByPk(u.getId(), User.class));
		assertNull(dao.get(u.getId(), User.class));
		// justAdd reports success as a boolean instead of returning the model.
		assertTrue(dao.justAdd(new User("N-2", "bob", 20)));
		assertEquals(1, dao.delete(dao.getByNumber("N-2", User.class)));
	}

	@Test
	void namedParameters() {
		DaoService dao = DaoHelper.create();
		dao.add(new User("P-1", "cid", 40));
		// The ':no' inside quotes is literal text and is not replaced by a parameter.
		assertEquals(1, dao.update("update dao_user set age = :age where number = :no and name <> ':no'", Map.of("age", 41, "no", "P-1")));
		assertEquals("cid", dao.queryFirst("select * from dao_user where age = :age", Map.of("age", 41), User.class).name);
		Record r = dao.queryRecord("select name from dao_user where number = :no", Map.of("no", "P-1"));
		assertEquals("cid", r.get("name"));
		// A named parameter missing from the map raises an error that names it.
		HbatisException e = assertThrows(HbatisException.class,
				() -> dao.queryRecords("select * from dao_user where age = :age and name = :name", Map.of("age", 41)));
		assertTrue(e.getMessage().contains("name"));
		assertEquals(1, dao.update("update dao_user set age = 42 where number = 'P-1'"));
		assertEquals(1, dao.delete("delete from dao_user where number = 'P-1'"));
	}

	@Test
	void pagesAndSecondDataSource() {
		DaoService other = DaoHelper.create("daosecond");
		assertEquals("daosecond", other.getDatasourceName());
		for (int i = 1; i <= 25; i++) {
			other.add(new User("Q-" + i, "u" + i, i));
		}
		// Ages 1 to 25 all exceed 0: 25 rows make 3 pages of 10, and page 2 starts at the 11th
		// row, age 11.
		Page<User> page = other.queryPage("select * from dao_user where age > ? order by age", 2, 10, User.class, 0);
		assertEquals(25, page.getTotalRow());
		assertEquals(3, page.getTotalPage());
		assertEquals(10, page.getList().size());
		assertEquals(11, page.getList().get(0).age);

		// size 10 where none is given; named form
		Page<Record> last = other.queryPageRecords("select age from dao_user where age >= :min order by age", 3, Map.of("min", 1));
		// Page 3 of the default size 10 holds rows 21 to 25.
		assertEquals(5, last.getList().size());
		assertEquals(Integer.valueOf(21), last.getList().get(0).get("age"));
		// The 25 rows were added on daosecond only, so the default data source has none of them.
		assertTrue(DaoHelper.create().query(User.class).stream().noneMatch(u -> u.getNumber().startsWith("Q-")));
	}
}
