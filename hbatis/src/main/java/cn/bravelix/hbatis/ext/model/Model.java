package cn.bravelix.hbatis.ext.model;

import java.util.Set;

/**
 * 实体模型; 更新时 getNullableFields 中的属性为 null 也写入 NULL
 */
public interface Model {
	Set<String> getNullableFields();
}
