package cn.bravelix.hbatis.ext.starter.pool;

import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.bravelix.hbatis.exception.HbatisException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSourceWrapperFactoryTest {

	@Test
	void poolTypesWithoutACreatorFail() {
		// a known type without creator, and a name that is not a PoolType (names are case-sensitive)
		for (String poolType : new String[] { "Hikari", "druid" }) {
			Map<String, Object> dsMap = new HashMap<>(Map.of("pooltype", poolType));
			assertThrows(HbatisException.class, () -> DataSourceWrapperFactory.buildDataSource(dsMap, Map.of()));
		}
	}
}
