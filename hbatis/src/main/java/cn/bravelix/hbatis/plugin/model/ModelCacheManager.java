/*
 * Builds and caches metadata (ModelFabric) for each model class: its fields, annotations, version
 * field and attribute-to-column mapping. Entries live in a concurrent map keyed by class name.
 * getModelFabric builds them lazily, while init builds them eagerly for classes that directly
 * declare Table; both go through cachedOneModel. The mapping strategy is chosen in order: the
 * global strategy from ModelConst, else a strategy class named in AttributeColumnMapping, else the
 * default underscore strategy or the annotation's own rules.
 */
package cn.bravelix.hbatis.plugin.model;

import cn.bravelix.hbatis.db.mapper.MappingFileManager;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.acm.AcmStrategy;
import cn.bravelix.hbatis.db.mapper.acm.UnderlinedAcmStrategy;
import cn.bravelix.hbatis.db.mapper.anno.AttributeColumnMapping;
import cn.bravelix.hbatis.db.mapper.anno.ColumnDesc;
import cn.bravelix.hbatis.db.mapper.anno.PrimaryKey;
import cn.bravelix.hbatis.db.mapper.anno.Table;
import cn.bravelix.hbatis.db.mapper.anno.Version;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum ModelCacheManager {
	ME;

	private AcmStrategy DEFAULT_ACM_STRATEGY = new UnderlinedAcmStrategy();
	private Map<String, ModelFabric> cached = new ConcurrentHashMap<String, ModelFabric>();

	public static ModelCacheManager get() {
		return ME;
	}

	public ModelFabric getModelFabric(String clzStr) {
		Class<?> clz = null;
		try {
			clz = Class.forName(clzStr);
			return getModelFabric(clz);
		} catch (ClassNotFoundException e) {
			GLog.error("getModelFabric error:", e);
			// An unknown class name is logged and yields null, so callers must handle null.
			return null;
		}

	}

	/**
	 * 获取某个实体的Column-AttributeField映射
	 * 
	 * @param clz
	 * @return
	 */
	public ModelFabric getModelFabric(Class<?> clz) {
		ModelFabric mf = cached.get(clz.getName());
		// Two concurrent misses can each build a fabric; the later put replaces the earlier one.
		if (null == mf) {
			// 化实体->元数据MetaData
			try {
				mf = cachedOneModel(clz);
				GLog.debug("添加model[{}]至缓存", clz.getName());
				cached.put(clz.getName(), mf);
			} catch (Exception e) {
				// On failure nothing is cached and null is returned, so the next call tries again.
				GLog.error("cachedOneModel error, clz:" + clz.getName(), e);
			}
		}
		return mf;
	}

	/**
	 * 初始化
	 */
	public void init(Set<String> clzSets) {
		if (null == clzSets || clzSets.isEmpty()) {
			return;
		}
		for (String clzStr : clzSets) {
			try {
				Class<?> clz = Class.forName(clzStr);

				// getDeclaredAnnotation ignores an inherited Table, so such classes are skipped
				// here but can still be built lazily.
				Table t = clz.getDeclaredAnnotation(Table.class);
				if (null != t) {
					ModelFabric mf = cachedOneModel(clz);
					GLog.debug("添加model[{}]至缓存", clzStr);
					cached.put(clzStr, mf);
				}
			} catch (Exception e) {
				// Each class fails on its own, so one bad name does not stop the loop.
				GLog.error("init error", e);
			}
		}
	}

	/**
	 * 获取字段标注描述@ColumnDesc
	 * 
	 * @param fields
	 * @return
	 */
	private Map<String, ColumnDesc> getFieldDescMap(List<Field> fields) {
		Map<String, ColumnDesc> fieldDesc = new HashMap<String, ColumnDesc>();
		for (Field f : fields) {
			ColumnDesc cd = f.getAnnotation(ColumnDesc.class);
			if (null != cd) {
				fieldDesc.put(f.getName(), cd);
			}
		}
		return fieldDesc;
	}

	/**
	 * 解析版本标识字段
	 * 
	 * @param fields
	 * @return
	 */
	private Field parseVersionField(List<Field> fields) {
		// 解析是否有版本标识字段
		for (Field f : fields) {
			Version version = f.getAnnotation(Version.class);
			// The first field that carries Version and has a type in versionClassList wins; later
			// ones are ignored.
			if (version != null && Version.versionClassList.contains(f.getType())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * 获取属性字段Map
	 * 
	 * @param fields
	 * @return
	 */
	private Map<String, Field> getFieldsMap(List<Field> fields) {
		Map<String, Field> fieldMap = new HashMap<String, Field>();
		for (Field f : fields) {
			fieldMap.put(f.getName(), f);
			// Each field is stored twice, e.g. userName gives keys userName and USERNAME, allowing
			// uppercase lookups.
			fieldMap.put(f.getName().toUpperCase(), f);
		}
		return fieldMap;
	}

	/**
	 * 获取单个元数据, 其中包含属性分析等
	 * 
	 * @param clz
	 * @return
	 * @throws Exception
	 */
	private ModelFabric cachedOneModel(Class<?> clz) throws Exception {
		AttributeColumnMapping mapping = clz.getAnnotation(AttributeColumnMapping.class);
		Table table = clz.getAnnotation(Table.class);
		PrimaryKey pk = clz.getAnnotation(PrimaryKey.class);
		List<Field> fields = ModelBuilder.getObjectAllFields(clz);
		Map<String, Field> fieldMap = getFieldsMap(fields);
		Map<String, ColumnDesc> fieldDesc = getFieldDescMap(fields);

		Field versionField = parseVersionField(fields);

		// The fabric is filled before a strategy runs because createAttrMapping receives it.
		ModelFabric mf = new ModelFabric();
		mf.setClz(clz);
		mf.setPrimaryKey(pk);
		mf.setTable(table);
		mf.setFields(fields);
		mf.setFieldMap(fieldMap);
		mf.setFieldDesc(fieldDesc);// 属性定义描述
		mf.setMapping(mapping);// 映射注解
		mf.setVersionField(versionField);

		Map<String, String> attrMapping = new HashMap<String, String>();

		// 全局映射策略
		boolean useAcmStrategy = false;
		AcmStrategy globalAcmStrategy = ModelConst.ME.getAcmStrategy();
		// A global strategy overrides any per-class annotation.
		if (globalAcmStrategy == null) {
			// 局部映射策略
			String acmStrategy = mapping != null ? mapping.acmStrategy() : null;

			if (acmStrategy != null && !"".equals(acmStrategy)) {
				Class<?> acmStrategyClz = Class.forName(acmStrategy);
				// Needs a public no-arg constructor; reflection failures propagate to callers,
				// which log them.
				Object inst = acmStrategyClz.newInstance();
				if (inst instanceof AcmStrategy) {
					useAcmStrategy = true;
					AcmStrategy as = (AcmStrategy) inst;
					attrMapping.putAll(as.createAttrMapping(mf));
				} else {
					GLog.error("{}不是映射策略", acmStrategy);
					useAcmStrategy = false;
				}

			}
		} else {
			// 全局映射策略
			useAcmStrategy = true;
			attrMapping.putAll(globalAcmStrategy.createAttrMapping(mf));
		}

		// Reached when no global strategy exists and the annotation names no strategy or names a
		// class that is not an AcmStrategy.
		if (!useAcmStrategy) {// 使用默认映射策略
			if (mapping == null) {
				// 默认映射为下划线风格
				attrMapping.putAll(DEFAULT_ACM_STRATEGY.createAttrMapping(mf));
			} else if (mapping.useAttribute()) {// 属性字段命名映射
				// Because of the doubled keys, both userName and USERNAME map to themselves.
				Set<String> attrs = fieldMap.keySet();
				for (String attr : attrs) {
					attrMapping.put(attr, attr);
				}
			} else {// 注解方式
					// 生成name-value映射
				String[] paires = mapping.value();

				for (String paire : paires) {
					// Each entry reads "attribute:column", e.g. "userName:user_name"; any text
					// after a second colon is ignored.
					String[] p = paire.split(":");
					attrMapping.put(p[0], p[1]);
				}
				// 从映射文件获取java-db映射
				if (attrMapping.isEmpty()) {
					// The mapping file is consulted only when value() supplies no pairs.
					attrMapping.putAll(getMappingFromFileJavaToDb(mapping.mappingFile()));
				}
			}
		}
		mf.setAttrMapping(attrMapping);

		// Must follow setAttrMapping because the JDBC mapping is derived from the fabric.
		mf.setJdbcMapping(mf.createJdbcMapping());

		return mf;
	}

	/**
	 * 获取java-db映射
	 * 
	 * @param resource
	 * @return
	 */
	private static Map<String, String> getMappingFromFileJavaToDb(String resource) {
		Map<String, String> mapping = new HashMap<String, String>();
		// A blank resource yields an empty mapping.
		if (StrKit.isBlank(resource)) {
			return mapping;
		}
		Properties p = MappingFileManager.get().getMappingFile(resource);

		Set<Object> keys = p.keySet();
		for (Object key : keys) {
			String value = p.getProperty(key.toString());
			mapping.put(key.toString(), value);
		}
		return mapping;
	}

	/**
	 * 清空所有
	 */
	public void clear() {
		Set<Map.Entry<String, ModelFabric>> entries = cached.entrySet();
		for (Map.Entry<String, ModelFabric> item : entries) {
			// Each fabric's own clear runs before the map is emptied.
			item.getValue().clear();
		}
		cached.clear();
	}
}
