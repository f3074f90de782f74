/*
 * Mutable metadata for one model class, filled through setters. It holds the Table and PrimaryKey
 * annotations, fields as a list and by name, column descriptions, a version field, and name maps
 * between attributes and columns in both directions. getTableName uses a non-blank @Table value
 * and otherwise the underlined simple class name. createJdbcMapping derives the
 * column-to-attribute map by inverting attrMapping, and clear empties the collections.
 */
package cn.bravelix.hbatis.plugin.model;

import cn.bravelix.hbatis.db.mapper.acm.UnderlinedAcmStrategy;
import cn.bravelix.hbatis.db.mapper.anno.AttributeColumnMapping;
import cn.bravelix.hbatis.db.mapper.anno.ColumnDesc;
import cn.bravelix.hbatis.db.mapper.anno.PrimaryKey;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.kit.StrKit;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模型元数据: 表, 主键, 属性及属性-字段映射
 */
public class ModelFabric {

	private Class<?> clz;
	private Table table;
	private PrimaryKey primaryKey;
	private List<Field> fields;
	private Map<String, Field> fieldMap;
	private Map<String, ColumnDesc> fieldDesc;
	private AttributeColumnMapping mapping;
	private Field versionField;
	/**
	 * attribute -> column
	 */
	private Map<String, String> attrMapping;
	/**
	 * column -> attribute
	 */
	private Map<String, String> jdbcMapping;

	/**
	 * @Table 的值, 未设置时为类名的下划线形式, 如 UserInfo -> user_info
	 */
	public String getTableName() {
		if (table != null && StrKit.isNotBlank(table.value())) {
			return table.value();
		}
		// clz must already be set whenever there is no usable @Table value, or this throws
		// NullPointerException.
		return UnderlinedAcmStrategy.underline(clz.getSimpleName());
	}

	public Map<String, String> createJdbcMapping() {
		Map<String, String> jm = new HashMap<String, String>();
		// attrMapping must be set. When two attributes map to one column only one survives, e.g.
		// {a=x, b=x} leaves x pointing to either a or b depending on iteration order.
		for (Map.Entry<String, String> e : attrMapping.entrySet()) {
			jm.put(e.getValue(), e.getKey());
		}
		return jm;
	}

	/**
	 * Null collections are skipped and non-null ones are emptied in place, so anything else
	 * holding the same list or map sees it empty too.
	 */
	public void clear() {
		if (fields != null) {
			fields.clear();
		}
		if (fieldMap != null) {
			fieldMap.clear();
		}
		if (fieldDesc != null) {
			fieldDesc.clear();
		}
		if (attrMapping != null) {
			attrMapping.clear();
		}
		if (jdbcMapping != null) {
			jdbcMapping.clear();
		}
	}

	public void setClz(Class<?> clz) {
		this.clz = clz;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public PrimaryKey getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKey primaryKey) {
		this.primaryKey = primaryKey;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public Map<String, Field> getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(Map<String, Field> fieldMap) {
		this.fieldMap = fieldMap;
	}

	public Map<String, ColumnDesc> getFieldDesc() {
		return fieldDesc;
	}

	public void setFieldDesc(Map<String, ColumnDesc> fieldDesc) {
		this.fieldDesc = fieldDesc;
	}

	public void setMapping(AttributeColumnMapping mapping) {
		this.mapping = mapping;
	}

	public void setVersionField(Field versionField) {
		this.versionField = versionField;
	}

	public Map<String, String> getAttrMapping() {
		return attrMapping;
	}

	public void setAttrMapping(Map<String, String> attrMapping) {
		this.attrMapping = attrMapping;
	}

	public Map<String, String> getJdbcMapping() {
		return jdbcMapping;
	}

	public void setJdbcMapping(Map<String, String> jdbcMapping) {
		this.jdbcMapping = jdbcMapping;
	}
}
