/*
 * Checks how ModelBuilder.getModelFabric derives attribute-to-column mappings. By default
 * camelCase becomes snake_case. @AttributeColumnMapping can keep attribute names, list pairs, read
 * a properties file or name an AcmStrategy class, and a global strategy on ModelConst.ME wins over
 * a class's own setting.
 */
package cn.bravelix.hbatis.plugin.model;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.acm.AcmStrategy;
import cn.bravelix.hbatis.db.mapper.anno.AttributeColumnMapping;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModelCacheManagerTest {

	/**
	 * Maps each field from getFields to its upper-cased name.
	 */
	public static class UpperAcmStrategy implements AcmStrategy {
		@Override
		public Map<String, String> createAttrMapping(ModelFabric mf) {
			return mf.getFields().stream().collect(Collectors.toMap(f -> f.getName(), f -> f.getName().toUpperCase()));
		}
	}

	/**
	 * The static and transient fields are left out, so only userName is mapped; the table name is
	 * the class name in snake case.
	 */
	static class UserInfo {
		private String userName;
		private static String IGNORED;
		private transient String skipped;
	}

	@AttributeColumnMapping(useAttribute = true)
	static class ByAttribute {
		private String userName;
	}

	@AttributeColumnMapping({ "userName:uname" })
	static class ByPairs {
		private String userName;
		private Integer age;
	}

	@AttributeColumnMapping(mappingFile = "acm/user.properties")
	static class ByFile {
		private String userName;
	}

	@AttributeColumnMapping(acmStrategy = "cn.bravelix.hbatis.plugin.model.ModelCacheManagerTest$UpperAcmStrategy")
	static class ByLocalStrategy {
		private String userName;
	}

	@AttributeColumnMapping(useAttribute = true)
	static class UnderGlobal {
		private String userName;
	}

	private static Map<String, String> attrs(Class<?> clz) {
		return ModelBuilder.getModelFabric(clz).getAttrMapping();
	}

	@Test
	void mappingRules() {
		ModelFabric mf = ModelBuilder.getModelFabric(UserInfo.class);
		assertEquals(Map.of("userName", "user_name"), mf.getAttrMapping());
		assertEquals(Map.of("user_name", "userName"), mf.getJdbcMapping());
		assertEquals("user_info", mf.getTableName());

		// With useAttribute the column equals the attribute name, and the mapping also holds
		// USERNAME mapped to itself.
		assertEquals(Map.of("userName", "userName", "USERNAME", "USERNAME"), attrs(ByAttribute.class));
		// pairs: unlisted attributes stay unmapped
		assertEquals(Map.of("userName", "uname"), attrs(ByPairs.class));
		// The reverse jdbc mapping leads from uname back to userName.
		assertEquals("userName", ModelBuilder.getModelFabric(ByPairs.class).getJdbcMapping().get("uname"));
		// The acm/user.properties file maps userName to u_name.
		assertEquals(Map.of("userName", "u_name"), attrs(ByFile.class));
		assertEquals(Map.of("userName", "USERNAME"), attrs(ByLocalStrategy.class));
	}

	@Test
	void globalStrategyBeforeLocal() {
		// UnderGlobal is used nowhere else, so its fabric is first built here under the global
		// strategy and gets USERNAME despite useAttribute. ModelConst.ME is shared, so finally
		// resets it to null for other tests.
		ModelConst.ME.setAcmStrategy(new UpperAcmStrategy());
		try {
			assertEquals(Map.of("userName", "USERNAME"), attrs(UnderGlobal.class));
		} finally {
			ModelConst.ME.setAcmStrategy(null);
		}
	}
}
