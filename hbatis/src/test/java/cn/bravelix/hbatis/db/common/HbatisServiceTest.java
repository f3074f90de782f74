/*
 * Tests HbatisService against an H2 data source registered through TestDb. A second named data
 * source is registered next to it. All tests share the service taken from HbatisServiceManager and
 * two tables made once in start and dropped in stop. They cover raw SQL in each result form,
 * including records, maps, arrays, typed objects and classpath SQL with named parameters. They
 * also cover table and column lookup, including a driver that reports tables in catalogs instead
 * of schemas, switching data sources with use, and saving, updating and deleting an annotated
 * model.
 */
package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.mirage.MirageService;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.ext.xmapper.XmapperService;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.datasource.DataSourcePlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.sql.DataSource;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SQL on a data source and model mapping through the registered service.
 */
class HbatisServiceTest {

	/**
	 * Starter of the default data source; it is stopped last, after the tables are dropped.
	 */
	private static PluginStarter main;
	/**
	 * Starter of the named data source reached through use("servicesecond").
	 */
	private static PluginStarter second;
	/**
	 * The service shared by every test; the queries in them rely on rows that earlier statements
	 * in the same test wrote.
	 */
	private static HbatisService db;

	@BeforeAll
	static void start() {
		// A null first argument registers the default data source, which getHbatisService below
		// works on.
		main = TestDb.register(null, "servicemain");
		second = TestDb.register("servicesecond", "servicesecond");
		db = HbatisServiceManager.getHbatisService();
		db.execute("create table service_user (id bigint auto_increment primary key, name varchar(32), age int)");
		db.execute("create table person (id bigint auto_increment primary key, name varchar(32), age int)");
	}

	@AfterAll
	static void stop() {
		// The tables are dropped while the data sources still run, and only then are the starters
		// stopped.
		db.execute("drop table service_user");
		db.execute("drop table person");
		second.stop();
		main.stop();
	}

	@Test
	void queriesAndWritesInEachForm() {
		// The table is new, so the generated key of this first row is 1.
		Serializable key = db.save("insert into service_user(name, age) values(?, ?)", "ann", 30);
		assertEquals(1L, ((Number) key).longValue());
		// Three rows are sent with batch size 2, and one update count is still returned per row.
		assertArrayEquals(new int[] { 1, 1, 1 },
				db.batch("insert into service_user(name, age) values(?, ?)", new Object[][] { { "bob", 20 }, { "cid", 40 }, { "dan", 50 } }, 2));
		assertArrayEquals(new int[] { 1 }, db.batch(Collections.singletonList("update service_user set age = 41 where name = 'cid'")));
		assertTrue(db.executeLargeUpdate(Arrays.asList("update service_user set age = 51 where name = 'dan'")));
		assertEquals(1, db.update("update service_user set age = ? where name = ?", 21, "bob"));
		// The row already has age 21, yet one row is matched, so the count is 1.
		assertEquals(1, db.update("update service_user set age = 21 where name = 'bob'"));

		String sql = "select name, age from service_user where age > ? order by id";
		// Rows now hold ann 30, bob 21, cid 41 and dan 51; age > 25 leaves ann, cid and dan in id
		// order.
		List<Record> records = db.queryRecords(sql, 25);
		assertEquals(3, records.size());
		assertEquals("ann", records.get(0).get("name"));
		assertEquals(Integer.valueOf(41), records.get(1).get("age"));
		// Record columns keep the order of the select list.
		assertEquals(Arrays.asList("name", "age"), List.copyOf(records.get(0).getColumns().keySet()));
		// With 35 only cid and dan qualify, and the first by id is cid.
		assertEquals("cid", db.queryFirstRecord(sql, 35).get("name"));
		assertEquals(Map.of("name", "dan", "age", 51), db.queryMap(sql, 45).get(0));
		assertEquals(Map.of("name", "cid", "age", 41), db.queryFirstMap(sql, 35));
		// With 0 all four rows qualify, and row index 1 is bob.
		assertArrayEquals(new Object[] { "bob", 21 }, db.query(sql, 0).get(1));
		assertArrayEquals(new Object[] { "ann", 30 }, db.queryFirst(sql, 25));
		// When no row matches, queryFirst gives null rather than throwing.
		assertNull(db.queryFirst(sql, 99));
		assertEquals(Arrays.asList("ann", "cid", "dan"), db.queryObject("select name from service_user where age > ? order by id", String.class, 25));
		// Four rows have been inserted; the primitive int.class comes back as a boxed Integer.
		assertEquals(Integer.valueOf(4), db.queryFirstObject("select count(*) from service_user", int.class));

		// classpath SQL with named params
		ClasspathSqlResource res = new ClasspathSqlResource("sql/service/older_than.sql");
		// Named parameters come from the map; with age 40 only cid (41) and dan (51) are returned.
		assertEquals(Arrays.asList("cid", "dan"), db.queryObjectList(res, Map.of("age", 40), String.class));
		assertEquals("ann", db.queryFirstRecord(res, Map.of("age", 25)).get("name"));
	}

	@Test
	void tableAndColumnChecks() {
		// H2 keeps the table in its default PUBLIC schema, which the lowercase name here matches.
		assertTrue(db.existTable("public", "service_user"));
		assertFalse(db.existTable("public", "service_none"));
		assertTrue(db.existTableColumn("public", "service_user", "age"));
		assertFalse(db.existTableColumn("public", "service_user", "nope"));
	}

	@Test
	void tableAndColumnChecksNarrowByCatalogWhereTheDriverKeepsTablesInCatalogs() {
		// H2 answering as MySQL's and MariaDB's drivers do: tables in catalogs, no schemas
		DataSourcePlugin plugin = new DataSourcePlugin();
		// Three nested proxies: the data source hands out proxied connections, these hand out
		// proxied metadata, and that metadata says schemas are not supported in table definitions,
		// as the MySQL and MariaDB drivers do.
		plugin.setDataSource(answering(DataSource.class, TestDb.dataSource("servicemain"), "getConnection",
				conn -> answering(Connection.class, (Connection) conn, "getMetaData",
						meta -> answering(DatabaseMetaData.class, (DatabaseMetaData) meta, "supportsSchemasInTableDefinitions", schemas -> false))));
		plugin.setDbType("mysql");
		plugin.setJdbcResourceName("servicecatalogs");
		plugin.start();
		try {
			HbatisService catalogs = db.use("servicecatalogs");
			// Now the first argument is matched as a catalog, which is the database name the main
			// data source was registered with.
			assertTrue(catalogs.existTable("servicemain", "service_user"));
			assertFalse(catalogs.existTable("public", "service_user"));
			assertTrue(catalogs.existTableColumn("servicemain", "service_user", "age"));
			// The other database's name is a different catalog, so the same table is not found
			// there.
			assertFalse(catalogs.existTableColumn("servicesecond", "service_user", "age"));
		} finally {
			plugin.stop();
		}
	}

	/** target as type, with the named method's result passed through answer */
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, T target, String method, Function<Object, Object> answer) {
		// Every call is forwarded to the target; only the result of the method with the given name
		// goes through answer, and all other results pass back unchanged.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			Object result = m.invoke(target, args);
			return m.getName().equals(method) ? answer.apply(result) : result;
		});
	}

	@Test
	void useReachesAnotherDataSourceAndFailsOnAnUnknownName() {
		// use gives a service bound to another registered data source, and its queries run there
		// only.
		HbatisService other = db.use("servicesecond");
		assertEquals("servicesecond", other.getDatasourceName());
		other.execute("create table service_other (v int)");
		other.update("insert into service_other values (?)", 7);
		assertEquals(Integer.valueOf(7), other.queryFirstObject("select v from service_other", Integer.class));
		// The table made through the second data source cannot be seen from the default one.
		assertFalse(db.existTable("public", "service_other"));
		assertThrows(HbatisException.class, () -> db.use("unknown"));
		// one implementation answers for each service type
		assertSame(HbatisServiceManager.getMirageService().getClass(), db.getClass());
		assertEquals("servicesecond", HbatisServiceManager.use(XmapperService.class).use("servicesecond").getDatasourceName());
		assertNotNull(HbatisServiceManager.use(MirageService.class));
	}

	/**
	 * A model mapped to the person table; tests set its private fields directly, and the getters
	 * exist for reading.
	 */
	@Table("person")
	public static class Person {
		private Long id;
		private String name;
		private Integer age;

		public Long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public Integer getAge() {
			return age;
		}
	}

	@Test
	void modelSavedReadUpdatedAndDeleted() {
		Person p = new Person();
		p.name = "eve";
		p.age = 33;
		// save builds the INSERT from the non-null fields and returns the generated key.
		Long id = ((Number) db.save(p)).longValue();

		String sql = "select * from person where id = ?";
		Person read = db.queryFirst(sql, ModelBuilder.buildQueryMapper(Person.class), id);
		assertEquals("eve", read.getName());
		assertEquals(Integer.valueOf(33), read.getAge());

		Person change = new Person();
		change.id = id;
		change.name = "eva";
		// Only id and name are set, so age is left out of the UPDATE and keeps its value.
		assertEquals(1, db.update(change));
		read = db.queryFirst(sql, ModelBuilder.buildQueryMapper(Person.class), id);
		assertEquals("eva", read.getName());
		assertEquals(Integer.valueOf(33), read.getAge(), "a null field is left alone");

		// The delete is keyed on the id of the model.
		assertEquals(1, db.delete(change));
		assertNull(db.queryFirstRecord(sql, id));
	}
}
