/*
 * Exercises command interfaces: an interface marked @Command is registered with CommandRegistry,
 * and DaoHelper.getCommand returns a proxy that runs the SQL of each method's @Resource. start
 * registers two test databases and creates cmd_user in both. It fills the default one with ids 1
 * to 5 (ages 21 to 25) and the second with one row; later tests count on that data and on update
 * restoring what it changes. Coverage includes list, single-row and page returns, @Param,
 * @ParamBean, map and @Datasource arguments, a dynamic data source, proxy Object methods and
 * metadata errors.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.proxy.annotation.Command;
import cn.bravelix.hbatis.ext.proxy.annotation.Datasource;
import cn.bravelix.hbatis.ext.proxy.annotation.PageNumber;
import cn.bravelix.hbatis.ext.proxy.annotation.PageSize;
import cn.bravelix.hbatis.ext.proxy.annotation.Param;
import cn.bravelix.hbatis.ext.proxy.annotation.ParamBean;
import cn.bravelix.hbatis.ext.proxy.annotation.Resource;
import cn.bravelix.hbatis.ext.proxy.annotation.ResourceType;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.plugin.PluginStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CommandProxyTest {

	static final String SECOND = "command_second";

	/**
	 * Two placeholder styles appear: nativeSql with #{name} and sql with :name. Queries leave
	 * resourceType unset, while DDL and writes give EXECUTE or UPDATE.
	 */
	@Command
	public interface UserCommand {

		/**
		 * A null ds selects the default data source, as start shows by calling this once with null
		 * and once with SECOND.
		 */
		@Resource(nativeSql = "create table cmd_user(id int primary key, name varchar(20), age int)", resourceType = ResourceType.EXECUTE)
		boolean createTable(@Datasource String ds);

		@Resource(nativeSql = "insert into cmd_user(id, name, age) values(#{id}, #{name}, #{age})", resourceType = ResourceType.UPDATE)
		int insert(@Datasource String ds, @ParamBean User user);

		@Resource(sql = "update cmd_user set age = :age where id = :id", resourceType = ResourceType.UPDATE)
		int setAge(@Param("id") int id, @Param("age") int age);

		@Resource(nativeSql = "select * from cmd_user where age >= #{age} order by id")
		List<Record> records(@Param("age") int age);

		/**
		 * An unannotated Map argument supplies the :age value by key.
		 */
		@Resource(sql = "select * from cmd_user where age >= :age order by id")
		List<User> users(Map<String, Object> params);

		@Resource(nativeSql = "select name from cmd_user order by id")
		List<String> names();

		/**
		 * lists compares the result with Integer values 21 to 25, so the age column comes back as
		 * Integer.
		 */
		@Resource(nativeSql = "select age from cmd_user order by id")
		List<? extends Number> ages();

		@Resource(sql = "select * from cmd_user where id = :id")
		Record record(@Param("id") int id);

		@Resource(nativeSql = "select * from cmd_user where id = #{id}")
		User user(@Param("id") int id);

		@Resource(sql = "select name from cmd_user where id = :id")
		String name(@Datasource String ds, @Param("id") int id);

		/**
		 * pageNumber counts from 1: recordPage(2, 2) skips u1 and u2 and returns u3 and u4.
		 */
		@Resource(nativeSql = "select * from cmd_user order by id")
		Page<Record> recordPage(@PageNumber int pageNumber, @PageSize int pageSize);

		@Resource(sql = "select * from cmd_user where age >= :age order by id")
		Page<User> userPage(@Param("age") int age, @PageNumber int pageNumber, @PageSize int pageSize);

		/**
		 * noResource, noSql and twoDatasources exist only for metadataErrors, which checks the
		 * message each raises when called.
		 */
		Record noResource();

		@Resource
		Record noSql();

		@Resource(sql = "select 1")
		Record twoDatasources(@Datasource String a, @Datasource String b);
	}

	// no DynamicDatasourceProvider is registered, so the default one names none
	@Command(dynamic = true)
	public interface DynamicCommand {

		/**
		 * With dynamic set and no provider naming a source, the call reaches the default data
		 * source, so name(1) returns u1.
		 */
		@Resource(sql = "select name from cmd_user where id = :id")
		String name(@Param("id") int id);
	}

	/**
	 * Row bean: the public no-argument constructor and setters serve result mapping, and the
	 * package-private constructor builds test rows.
	 */
	public static class User {
		private Integer id;
		private String name;
		private Integer age;

		public User() {
		}

		User(Integer id, String name, Integer age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
	}

	/**
	 * The starters are kept so stop can shut both data sources down; cmd is the one proxy the
	 * tests share.
	 */
	static PluginStarter main;
	static PluginStarter second;
	static UserCommand cmd;

	@BeforeAll
	static void start() {
		main = TestDb.register(null, "command");
		second = TestDb.register(SECOND, "command2");
		// The guard is needed because addCommond throws when the same interface is registered
		// twice, as registryAndObjectMethods checks.
		if (!CommandRegistry.INSTANCE.hasCommand(UserCommand.class)) {
			CommandRegistry.INSTANCE.addCommond(UserCommand.class);
		}
		cmd = DaoHelper.getCommand(UserCommand.class);
		// Tables must exist in both sources before any insert. SECOND gets a single row with id 1
		// and name other, so name(SECOND, 1) can be told apart from the default u1.
		cmd.createTable(null);
		cmd.createTable(SECOND);
		for (int i = 1; i <= 5; i++) {
			assertEquals(1, cmd.insert(null, new User(i, "u" + i, 20 + i)));
		}
		cmd.insert(SECOND, new User(1, "other", 30));
	}

	@AfterAll
	static void stop() {
		// Stopped in the reverse order of registration.
		second.stop();
		main.stop();
	}

	@Test
	void registryAndObjectMethods() {
		assertThrows(HbatisException.class, () -> CommandRegistry.INSTANCE.addCommond(UserCommand.class));
		assertThrows(HbatisException.class, () -> DaoHelper.getCommand(Runnable.class));
		assertEquals(cmd, cmd);
		// Each getCommand call yields a new proxy whose equals is by identity, so two proxies of
		// one interface differ, and hashCode is the identity hash.
		assertNotEquals(cmd, DaoHelper.getCommand(UserCommand.class));
		assertEquals(System.identityHashCode(cmd), cmd.hashCode());
		assertTrue(cmd.toString().startsWith(UserCommand.class.getName()));
	}

	@Test
	void lists() {
		// With ages 21 to 25, age >= 24 matches ids 4 and 5, ordered by id.
		List<Record> records = cmd.records(24);
		assertEquals(2, records.size());
		Object name = records.get(0).get("name");
		assertEquals("u4", name);

		Map<String, Object> params = new HashMap<>();
		params.put("age", 25);
		List<User> users = cmd.users(params);
		assertEquals(1, users.size());
		assertEquals("u5", users.get(0).getName());
		assertEquals(25, users.get(0).getAge());

		assertEquals(Arrays.asList("u1", "u2", "u3", "u4", "u5"), cmd.names());
		assertEquals(Arrays.asList(21, 22, 23, 24, 25), cmd.ages());
	}

	@Test
	void singleRows() {
		Object name = cmd.record(2).get("name");
		assertEquals("u2", name);
		// An id with no row yields null rather than an exception, for both Record and bean
		// results.
		assertNull(cmd.record(99));
		User user = cmd.user(3);
		assertEquals(3, user.getId());
		assertEquals("u3", user.getName());
		assertNull(cmd.user(99));
		assertEquals("u1", cmd.name(null, 1));
		assertEquals("other", cmd.name(SECOND, 1));
		// DynamicCommand is registered only here, just before its first use.
		CommandRegistry.INSTANCE.addCommond(DynamicCommand.class);
		assertEquals("u1", DaoHelper.getCommand(DynamicCommand.class).name(1));
	}

	@Test
	void pages() {
		Page<Record> records = cmd.recordPage(2, 2);
		assertEquals(5, records.getTotalRow());
		assertEquals(2, records.getList().size());
		Object name = records.getList().get(0).get("name");
		assertEquals("u3", name);

		// Ages >= 22 match ids 2 to 5, so totalRow is 4; page 1 of size 3 holds u2, u3 and u4.
		Page<User> users = cmd.userPage(22, 1, 3);
		assertEquals(4, users.getTotalRow());
		assertEquals(Arrays.asList("u2", "u3", "u4"), users.getList().stream().map(User::getName).toList());
	}

	@Test
	void update() {
		// Returns the affected row count, so an unknown id gives 0. The final call puts age 25
		// back so lists and pages, which rely on the original ages, pass in any order.
		assertEquals(1, cmd.setAge(5, 40));
		assertEquals(40, cmd.user(5).getAge());
		assertEquals(0, cmd.setAge(99, 40));
		cmd.setAge(5, 25);
	}

	@Test
	void metadataErrors() {
		// Each malformed method fails only when it is invoked, not when the proxy is made.
		HbatisException e = assertThrows(HbatisException.class, () -> cmd.noResource());
		assertEquals("sql resource is empty", e.getMessage());
		e = assertThrows(HbatisException.class, () -> cmd.noSql());
		assertEquals("SQL资源和本地SQL不能都为空", e.getMessage());
		e = assertThrows(HbatisException.class, () -> cmd.twoDatasources("a", "b"));
		assertEquals("不能配置多个数据源", e.getMessage());
	}
}
