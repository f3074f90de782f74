/*
 * Starts hbatis from a classpath properties file without any container. It checks that the default
 * data source reports "main", that a SQL resource on the "report" data source answers name
 * "report" and echoes n as 7, and that the cache kit is inited. A file without a url must make
 * start throw NullPointerException.
 */
package cn.bravelix.hbatis.common.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bravelix.hbatis.db.cache.CacheKitManager;
import cn.bravelix.hbatis.db.common.HbatisService;
import cn.bravelix.hbatis.ext.common.spi.HbatisServiceManager;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HbatisStarterTest {

    @Test
    void startsBothDataSourcesAndThePluginsFromAPropertiesFile() {
        HbatisStarter.start("/hbatis-h2.properties");

        HbatisService service = HbatisServiceManager.getHbatisService();
        Object[] row = service.queryFirst("select database()");
        Map<String, Object> report = service.use("report")
                .queryFirstForMap(new ClasspathSqlResource("sql/starter/name.sql"), Map.of("n", 7));

        assertEquals("main", row[0]);
        assertEquals("report", report.get("name"));
        // Compared through Number.intValue so any numeric type the driver answers for the column
        // passes.
        assertEquals(7, ((Number) report.get("n")).intValue());
        assertTrue(CacheKitManager.get().isInited());
    }

    @Test
    void aMissingUrlFails() {
        // StarterBean.buildDataSource: url, username, password and dbtype must be set
        assertThrows(NullPointerException.class, () -> HbatisStarter.start("/hbatis-nourl.properties"));
    }
}
