/*
 * Holds a strategy and three model classes in the package ModelPreloadPluginTest scans. ScanTable
 * carries @Table, ScanChild extends it with no annotation of its own, and ScanPlain has none.
 */
package cn.bravelix.hbatis.plugin.model.scan;

import cn.bravelix.hbatis.db.mapper.acm.AcmStrategy;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.util.HashMap;
import java.util.Map;

/**
 * Classes scanned by ModelPreloadPluginTest; nothing else uses them.
 */
public class ScanModels {

	/**
	 * Prefixes each field name with c_, so userName maps to c_userName.
	 */
	public static class PrefixAcmStrategy implements AcmStrategy {
		@Override
		public Map<String, String> createAttrMapping(ModelFabric mf) {
			Map<String, String> m = new HashMap<>();
			mf.getFields().forEach(f -> m.put(f.getName(), "c_" + f.getName()));
			return m;
		}
	}

	@Table("scan_table")
	public static class ScanTable {
		private String userName;
	}

	public static class ScanChild extends ScanTable {
	}

	public static class ScanPlain {
		private String userName;
	}
}
