package cn.bravelix.hbatis.db.mapper.acm;

import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.util.Map;

/**
 * 属性-字段映射策略
 */
public interface AcmStrategy {
	/**
	 * @return attribute -> column
	 */
	Map<String, String> createAttrMapping(ModelFabric mf);
}
