/*
 * Provides model metadata from the ModelCacheManager cache and turns JDBC rows into objects.
 * buildQueryMapper creates one QueryMapper per class and keeps it in QUERY_MAPPERS. The mapper
 * either converts the first column for simple types or fills a new instance field by field, and
 * both paths pass each value through convert to fit the target type. getObjectAllFields and
 * buildColumnsByExcluded read the fields and the attribute-to-column mapping held in the
 * ModelFabric.
 */
package cn.bravelix.hbatis.db.mapper;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.plugin.model.ModelCacheManager;
import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模型元数据及结果集映射
 */
public final class ModelBuilder {

	/**
	 * Holds one mapper per result class. ConcurrentHashMap.computeIfAbsent builds it once per key,
	 * even under concurrent first calls.
	 */
	private static final Map<Class<?>, QueryMapper<?>> QUERY_MAPPERS = new ConcurrentHashMap<>();

	private ModelBuilder() {
	}

	public static ModelFabric getModelFabric(Class<?> clz) {
		return ModelCacheManager.ME.getModelFabric(clz);
	}

	public static String getModelTable(Class<?> clz) {
		return getModelFabric(clz).getTableName();
	}

	/**
	 * 实例属性, 父类在前, 不含 static/transient
	 */
	public static List<Field> getObjectAllFields(Class<?> clz) {
		List<Field> fields = new ArrayList<Field>();
		// The recursion stops at Object or at a null superclass, which also covers interfaces and
		// primitives.
		if (clz == null || clz == Object.class) {
			return fields;
		}
		// Superclass fields are added before the class's own, so a base class's fields come first
		// in the list.
		fields.addAll(getObjectAllFields(clz.getSuperclass()));
		for (Field f : clz.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
				continue;
			}
			fields.add(f);
		}
		return fields;
	}

	/**
	 * 除去排除的属性外, 所有映射字段, 逗号分隔
	 */
	public static String buildColumnsByExcluded(Class<?> clz, List<String> excludedAttributes) {
		ModelFabric mf = getModelFabric(clz);
		StringBuilder sb = new StringBuilder();
		for (Field f : mf.getFields()) {
			String column = mf.getAttrMapping().get(f.getName());
			// Unmapped fields are skipped, and an exclusion may name either the attribute or its
			// column. Example: with id mapped to id, userName mapped to user_name and
			// ["user_name"] excluded, the result is "id".
			if (column == null || excludedAttributes.contains(f.getName()) || excludedAttributes.contains(column)) {
				continue;
			}
			sb.append(',').append(column);
		}
		// Every column is prefixed with a comma, so the first comma is cut off. No columns gives
		// an empty string.
		return sb.length() > 0 ? sb.substring(1) : "";
	}

	/**
	 * 模型类按列名映射属性; String, 数字, 日期等简单类型取第一列. 每个类只有一个映射器, 缓存查询以它区分结果类型
	 */
	@SuppressWarnings("unchecked")
	public static <T> QueryMapper<T> buildQueryMapper(final Class<T> clz) {
		return (QueryMapper<T>) QUERY_MAPPERS.computeIfAbsent(clz, ModelBuilder::newQueryMapper);
	}

	@SuppressWarnings("unchecked")
	private static <T> QueryMapper<T> newQueryMapper(final Class<T> clz) {
		// Primitives, arrays, enums and any class whose name starts with "java." (such as String,
		// Long or BigDecimal) are read from column 1 only.
		if (clz.isPrimitive() || clz.isArray() || clz.isEnum() || clz.getName().startsWith("java.")) {
			return rs -> (T) convert(rs.getObject(1), clz);
		}
		return rs -> {
			// The metadata is looked up for each row. The class needs a no-argument constructor,
			// which may be private because of setAccessible.
			ModelFabric mf = getModelFabric(clz);
			try {
				Constructor<T> c = clz.getDeclaredConstructor();
				c.setAccessible(true);
				T t = c.newInstance();
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String column = md.getColumnLabel(i);
					// Column labels are matched against the JDBC mapping first as given, then in
					// lower case. If neither matches, the upper-cased label itself is tried as a
					// field name.
					String attr = mf.getJdbcMapping().get(column);
					if (attr == null) {
						attr = mf.getJdbcMapping().get(column.toLowerCase());
					}
					Field f = mf.getFieldMap().get(attr != null ? attr : column.toUpperCase());
					Object v = rs.getObject(i);
					// A column with no matching field, or one holding SQL NULL, is skipped, so
					// that field keeps its value from the constructor.
					if (f == null || v == null) {
						continue;
					}
					f.setAccessible(true);
					f.set(t, convert(v, f.getType()));
				}
				return t;
			} catch (ReflectiveOperationException | IllegalArgumentException e) {
				// Reflection errors, and values a field cannot hold after conversion, are wrapped
				// with the class name.
				throw new HbatisException("map " + clz.getName() + " error", e);
			}
		};
	}

	/**
	 * JDBC 值转换为属性类型
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Class<?> type) throws SQLException {
		if (v == null) {
			return null;
		}
		// Primitive targets become their wrappers (int becomes Integer), so isInstance works for
		// both.
		type = MethodType.methodType(type).wrap().returnType();
		if (type.isInstance(v)) {
			return v;
		}
		// LOBs are read fully into a String or byte[], and java.time values become JDBC date
		// types, before the remaining checks. LOB lengths are cast to int.
		if (v instanceof Clob) {
			v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
		} else if (v instanceof Blob) {
			v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
		} else if (v instanceof LocalDateTime) {
			v = Timestamp.valueOf((LocalDateTime) v);
		} else if (v instanceof LocalDate) {
			v = java.sql.Date.valueOf((LocalDate) v);
		} else if (v instanceof OffsetDateTime) {
			v = Timestamp.from(((OffsetDateTime) v).toInstant());
		}
		if (type.isInstance(v)) {
			return v;
		}
		// Any value can become a String through toString.
		if (type == String.class) {
			return v.toString();
		}
		// Enums are looked up by the value's text. A text that matches no constant throws
		// IllegalArgumentException.
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, v.toString());
		}
		// MySQL/MariaDB 驱动把 tinyint(1) 读作 Boolean
		if (v instanceof Boolean) {
			// Turning a Boolean into 1 or 0 lets the numeric branch below serve numeric and
			// Boolean targets alike.
			v = (Boolean) v ? 1 : 0;
		}
		// Narrowing follows Java casts. A Long 300 read into a byte field gives 44, and a Double
		// 2.9 read into an int gives 2.
		if (v instanceof Number) {
			Number n = (Number) v;
			if (type == Long.class) {
				return n.longValue();
			} else if (type == Integer.class) {
				return n.intValue();
			} else if (type == Short.class) {
				return n.shortValue();
			} else if (type == Byte.class) {
				return n.byteValue();
			} else if (type == Double.class) {
				return n.doubleValue();
			} else if (type == Float.class) {
				return n.floatValue();
			} else if (type == BigDecimal.class) {
				// BigDecimal is built from the number's text, so a Double 0.1 gives 0.1 and not
				// its binary expansion. BigInteger drops any fraction.
				return new BigDecimal(n.toString());
			} else if (type == BigInteger.class) {
				return new BigDecimal(n.toString()).toBigInteger();
			} else if (type == Boolean.class) {
				return n.intValue() != 0;
			}
		}
		// Dates are converted through epoch milliseconds, so any part below a millisecond is lost.
		if (v instanceof java.util.Date) {
			long time = ((java.util.Date) v).getTime();
			if (type == java.util.Date.class) {
				return new java.util.Date(time);
			} else if (type == Timestamp.class) {
				return new Timestamp(time);
			} else if (type == java.sql.Date.class) {
				return new java.sql.Date(time);
			} else if (type == LocalDateTime.class) {
				return new Timestamp(time).toLocalDateTime();
			} else if (type == LocalDate.class) {
				return new java.sql.Date(time).toLocalDate();
			}
		}
		// A value no branch handles is returned unchanged, and any mismatch then shows up when the
		// field is set.
		return v;
	}
}
