/*
 * JUnit tests on an H2 data source named cache with an item table. They check that withCache reads
 * come from whichever kit CacheKitManager holds. Each test starts and stops its own cache plugin,
 * and an after-each hook restores the kit captured at class load. Each test uses a distinct id
 * because the table lives for the whole class.
 */
package cn.bravelix.hbatis.db.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.bravelix.hbatis.TestDb;
import cn.bravelix.hbatis.db.common.HbatisService;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.plugin.IPlugin;
import cn.bravelix.hbatis.plugin.PluginStarter;
import cn.bravelix.hbatis.plugin.cache.GuavaCachePlugin;
import cn.bravelix.hbatis.plugin.ehcache.EhcachePlugin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * withCache() reads through the cache plugin's kit.
 */
class WithCacheTest {

	private static final String DS = "cache";
	private static final String READ = "select name from item where id = ?";
	/**
	 * Captured at class load, before any plugin starts; withoutPluginReadsGoToTheDatabase relies
	 * on this kit reporting not inited.
	 */
	private static final ICacheKit UNINITED = CacheKitManager.get();
	private static PluginStarter starter;
	private static HbatisService db;

	@BeforeAll
	static void start() {
		// no update check from ehcache in tests
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
		starter = TestDb.register(DS, DS);
		// Every later statement goes through the service bound to this data source name.
		db = HbatisServiceManager.getHbatisService().use(DS);
		db.execute("create table item (id int primary key, name varchar(16))");
	}

	@AfterEach
	void resetCacheKit() {
		// Without this reset, a stopped plugin's kit would stay registered for the next test.
		CacheKitManager.set(UNINITED);
	}

	@AfterAll
	static void stop() {
		db.execute("drop table item");
		starter.stop();
	}

	/**
	 * reads row id twice through withCache(), with the row renamed in between; returns both names
	 */
	private static String[] readChangeRead(int id) {
		// The insert means each id can be used only once per run of the class.
		db.update("insert into item(id, name) values(?, ?)", id, "old");
		String first = db.withCache().queryFirstRecord(READ, id).get("name");
		db.update("update item set name = ? where id = ?", "new", id);
		String again = db.withCache().queryFirstRecord(READ, id).get("name");
		return new String[] { first, again };
	}

	private static void assertCachedWith(IPlugin plugin, int id) {
		plugin.start();
		try {
			String[] names = readChangeRead(id);
			assertEquals("old", names[0]);
			assertEquals("old", names[1], "served from the cache");
			// A read without withCache bypasses the cache and shows that the row really changed.
			assertEquals("new", db.queryFirstRecord(READ, id).get("name"));
		} finally {
			plugin.stop();
		}
	}

	@Test
	void guavaPluginServesRepeatedReads() {
		assertCachedWith(new GuavaCachePlugin(), 1);
	}

	@Test
	void ehcachePluginServesRepeatedReadsUntilStopped() {
		assertCachedWith(new EhcachePlugin(), 2);
		// stopped: its kit is no longer inited, so reads go to the database
		assertFalse(CacheKitManager.get().isInited());
		// Row 2 was renamed inside assertCachedWith, so "new" here shows that no stale entry is
		// served.
		assertEquals("new", db.withCache().queryFirstRecord(READ, 2).get("name"));
	}

	@Test
	void valuesWithTheSameTextAreCachedApart() {
		GuavaCachePlugin plugin = new GuavaCachePlugin();
		plugin.start();
		try {
			// Joined with ", " both parameter lists read "a, b, c", so distinct results show the
			// cached values are kept apart.
			String sql = "select concat(?, '/', ?)";
			assertEquals("a, b/c", db.withCache().queryFirstObject(sql, String.class, "a, b", "c"));
			assertEquals("a/b, c", db.withCache().queryFirstObject(sql, String.class, "a", "b, c"));
		} finally {
			plugin.stop();
		}
	}

	@Test
	void resultTypesOfOneQueryAreCachedApart() {
		GuavaCachePlugin plugin = new GuavaCachePlugin();
		plugin.start();
		try {
			String sql = "select 7";
			// One SQL text read as four result types; each must come back in its own type, not as
			// a value cached by an earlier call.
			assertEquals(7, db.withCache().queryFirstObject(sql, Integer.class));
			assertEquals("7", db.withCache().queryFirstObject(sql, String.class));
			assertEquals(7L, db.withCache().queryFirst(sql, ModelBuilder.buildQueryMapper(Long.class)));
			assertEquals("7", db.withCache().queryFirst(sql, ModelBuilder.buildQueryMapper(String.class)));
			// one mapper per class, so a mapped read is still served from the cache
			db.update("insert into item(id, name) values(?, ?)", 4, "old");
			assertEquals("old", db.withCache().queryFirst(READ, ModelBuilder.buildQueryMapper(String.class), 4));
			db.update("update item set name = ? where id = ?", "new", 4);
			// A freshly built String mapper still hits the entry from the read above, so "old" is
			// returned after the update.
			assertEquals("old", db.withCache().queryFirst(READ, ModelBuilder.buildQueryMapper(String.class), 4));
		} finally {
			plugin.stop();
		}
	}

	@Test
	void withoutPluginReadsGoToTheDatabase() {
		// This holds only because the after-each reset has restored the kit captured at class
		// load.
		assertFalse(CacheKitManager.get().isInited());
		String[] names = readChangeRead(3);
		assertEquals("old", names[0]);
		assertEquals("new", names[1]);
	}
}
