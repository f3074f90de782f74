/*
 * Runs ModelPreloadPlugin over the scan package with PrefixAcmStrategy as the global strategy. It
 * checks that start installs the strategy and caches the mapping of the @Table class, and that
 * stop clears both the strategy and that cached mapping.
 */
package cn.bravelix.hbatis.plugin.model;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.plugin.model.scan.ScanModels;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class ModelPreloadPluginTest {

	private static String column(Class<?> clz) {
		return ModelBuilder.getModelFabric(clz).getAttrMapping().get("userName");
	}

	@Test
	void preloadsTableClassesWithGlobalStrategy() {
		ModelPreloadPlugin plugin = new ModelPreloadPlugin();
		plugin.setScanPackageList(List.of("cn.bravelix.hbatis.plugin.model.scan"));
		plugin.setAcmStrategyClass(ScanModels.PrefixAcmStrategy.class.getName());
		plugin.start();
		try {
			assertInstanceOf(ScanModels.PrefixAcmStrategy.class, ModelConst.ME.getAcmStrategy());
			// without the global strategy, only what start cached keeps its mapping
			ModelConst.ME.setAcmStrategy(null);
			// ScanTable was built by start with the c_ prefix. ScanChild subclasses it but still
			// gets snake case, so neither it nor ScanPlain was preloaded.
			assertEquals("c_userName", column(ScanModels.ScanTable.class));
			assertEquals("user_name", column(ScanModels.ScanChild.class));
			assertEquals("user_name", column(ScanModels.ScanPlain.class));
		} finally {
			plugin.stop();
		}
		// ScanTable is rebuilt in snake case after stop, so stop also drops the preloaded fabric.
		assertNull(ModelConst.ME.getAcmStrategy());
		assertEquals("user_name", column(ScanModels.ScanTable.class));
	}
}
