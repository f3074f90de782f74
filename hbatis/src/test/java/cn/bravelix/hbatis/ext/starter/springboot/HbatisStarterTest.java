/*
 * Starts a Spring context that imports HbatisStarter, with properties from hbatis-pools.properties
 * that each test may override. It checks what the starter sets up: a default Druid pool and named
 * tomcat and bonecp pools, each on its own database, plus their pool settings, transaction
 * isolation and the cache kit. Closing the context must remove the named pools, and
 * hbatis.init=false must set up none.
 */
package cn.bravelix.hbatis.ext.starter.springboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bravelix.hbatis.db.cache.CacheKitManager;
import cn.bravelix.hbatis.db.cache.ICacheKit;
import cn.bravelix.hbatis.db.common.HbatisService;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationWrapper;

import com.alibaba.druid.pool.DruidDataSource;
import com.jolbox.bonecp.BoneCPDataSource;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.support.ResourcePropertySource;

class HbatisStarterTest {

	/**
	 * Empty configuration whose only role is to import HbatisStarter.
	 */
	@Configuration
	@Import(HbatisStarter.class)
	static class App {
	}

	/**
	 * addFirst gives the later source priority, so overrides win over the file, and the file wins
	 * over what the environment already held.
	 */
	private static AnnotationConfigApplicationContext start(Map<String, Object> overrides) throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource("classpath:hbatis-pools.properties"));
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("overrides", overrides));
		context.register(App.class);
		context.refresh();
		return context;
	}

	@Test
	void poolTypesAndPluginsStartWithTheContextAndStopWithIt() throws Exception {
		// Starting the context replaces the global cache kit, so the old one is saved here and put
		// back in finally for other tests.
		ICacheKit cacheKit = CacheKitManager.get();
		try {
			AnnotationConfigApplicationContext context = start(Map.of());
			HbatisService service = HbatisServiceManager.getHbatisService();
			// Each pool connects to a different database, told apart by the name database()
			// returns.
			assertEquals("poolmain", service.queryFirst("select database()")[0]);
			assertEquals("pooltomcat", service.use("tomcat").queryFirst("select database()")[0]);
			assertEquals("poolbonecp", service.use("bonecp").queryFirst("select database()")[0]);
			// a batch of plain statements runs on each of the three pools
			for (HbatisService pool : List.of(service, service.use("tomcat"), service.use("bonecp"))) {
				// pool_t is created afresh in each pool's own database, so every count is 1.
				assertTrue(pool.executeLargeUpdate(List.of("create table pool_t (a int)", "insert into pool_t values (1)")));
				assertEquals(1L, ((Number) pool.queryFirst("select count(*) from pool_t")[0]).longValue());
			}

			JdbcResourceManager resources = JdbcResourceManager.get();
			// These limits come from the properties file, showing the settings reach each pool
			// type.
			assertEquals(8, ((DruidDataSource) resources.get(resources.getDefaultJdbcResourceName()).getDataSource()).getMaxActive());
			assertEquals(5000, ((org.apache.tomcat.jdbc.pool.DataSource) resources.get("tomcat").getDataSource()).getMaxWait());
			assertEquals(4, ((BoneCPDataSource) resources.get("bonecp").getDataSource()).getMaxConnectionsPerPartition());
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, TransactionIsolationWrapper.ME.getTransactionIsolation());
			assertEquals("GuavaCacheKit", CacheKitManager.get().getClass().getSimpleName());

			// Closing the context stops the pools, so the named tomcat source is gone afterwards.
			context.close();
			assertNull(resources.get("tomcat"));
		} finally {
			CacheKitManager.set(cacheKit);
		}
	}

	@Test
	void initFalseStartsNothing() throws Exception {
		// With init off nothing registers, so tomcat is still absent after the context closes.
		start(Map.of("hbatis.init", "false")).close();
		assertNull(JdbcResourceManager.get().get("tomcat"));
	}
}
