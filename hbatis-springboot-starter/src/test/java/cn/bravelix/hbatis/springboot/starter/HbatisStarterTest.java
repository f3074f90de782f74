/*
 * Boots a Spring context that imports HbatisStarter with its settings taken from
 * hbatis-h2.properties, then reaches hbatis through the static HbatisServiceManager rather than
 * through Spring beans. It checks that the default data source answers "main", that a classpath
 * SQL resource run on the "report" data source answers name "report", and that the cache kit is
 * inited. Closing the context must leave no "report" data source registered.
 */
package cn.bravelix.hbatis.springboot.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bravelix.hbatis.db.cache.CacheKitManager;
import cn.bravelix.hbatis.db.common.HbatisService;
import cn.bravelix.hbatis.ds.JdbcResourceManager;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.ResourcePropertySource;

class HbatisStarterTest {

	@Configuration
	@Import(HbatisStarter.class)
	static class App {
	}

	@Test
	void startsInsideSpringAndStopsWithTheContext() throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The property source is put first and added before refresh(), so its values win over
		// other sources and are in place when the imported configuration is processed.
		context.getEnvironment().getPropertySources().addFirst(new ResourcePropertySource("classpath:hbatis-h2.properties"));
		context.register(App.class);
		context.refresh();

		HbatisService service = HbatisServiceManager.getHbatisService();
		assertEquals("main", service.queryFirst("select database()")[0]);
		Map<String, Object> report = service.use("report")
				.queryFirstForMap(new ClasspathSqlResource("sql/starter/name.sql"), Map.of("n", 7));
		assertEquals("report", report.get("name"));
		assertTrue(CacheKitManager.get().isInited());

		// The assertion after close() expects that shutting the context unregisters the data
		// sources it started.
		context.close();
		assertNull(JdbcResourceManager.get().get("report"));
	}
}
