/*
 * Turns entity objects and attribute/value pairs into parameterised SQL plus argument arrays, and
 * leaves table and column quoting to each database through getTable and getTableColumn. Insert,
 * update and delete by entity read field values by reflection through the model metadata from
 * ModelBuilder.getModelFabric. Delete by entity and every query or delete by field end in
 * buildWhere, so all by-field statements share one "col = ? AND ..." shape with values in pair
 * order. The static helpers column, statements and primaryKey are shared with the per-database
 * dialects and with DaoServiceImpl.
 */
package cn.bravelix.hbatis.db.dialect;

import cn.bravelix.hbatis.db.dialect.sql.SqlBuilder;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.db.mapper.anno.PrimaryKey;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.model.BaseModel;
import cn.bravelix.hbatis.ext.model.Model;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * SqlBuilder of one database. Entity and by-field SQL are shared here, written with the names
 * getTable/getTableColumn give; paging, names, DDL and the validate query are per database.
 */
public interface Dialect extends SqlBuilder {

	@Override
	default <T> Tuple buildInsertSQL(T entity) {
		ModelFabric mf = ModelBuilder.getModelFabric(entity.getClass());
		// 与FS的实体插入一致: BaseModel 的两个时间取同一时刻
		if (entity instanceof BaseModel) {
			Date now = new Date();
			((BaseModel) entity).setGmtCreate(now);
			((BaseModel) entity).setGmtModify(now);
		}
		List<String> columns = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		// Only fields that are non-null and have a column in the attribute mapping are inserted.
		// The timestamps above are set first so they are picked up here. Example: name="a" and
		// age=null on MySQL give INSERT INTO `t`(`name`) VALUES (?) with params [a].
		for (Field field : mf.getFields()) {
			Object v = fieldValue(field, entity);
			if (v != null && mf.getAttrMapping().get(field.getName()) != null) {
				columns.add(getTableColumn(entity.getClass(), field.getName()));
				params.add(v);
			}
		}
		// An entity whose mapped fields are all null is rejected here rather than producing an
		// empty column list.
		if (columns.isEmpty())
			throw new HbatisException("no insert field detected");
		String sql = "INSERT INTO " + getTable(entity.getClass()) + "(" + String.join(",", columns) + ") VALUES ("
				+ String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
		return Tuple.apply(sql, params.toArray());
	}

	/**
	 * By primary key: null fields are left alone unless the model lists them as nullable.
	 */
	@Override
	default <T> Tuple buildUpdateSQL(T entity) {
		ModelFabric mf = ModelBuilder.getModelFabric(entity.getClass());
		String pk = primaryKey(mf);
		if (entity instanceof BaseModel) {
			((BaseModel) entity).setGmtModify(new Date());
		}
		Set<String> nullables = entity instanceof Model ? ((Model) entity).getNullableFields() : Collections.emptySet();
		StringBuilder set = new StringBuilder();
		List<Object> params = new ArrayList<>();
		Object pkValue = null;
		for (Field field : mf.getFields()) {
			String name = field.getName();
			Object v = fieldValue(field, entity);
			// The primary key never goes into SET. Its value is kept for the WHERE clause and
			// appended after all SET parameters so it lines up with the last ?. If no field
			// carries the key name, pkValue stays null.
			if (name.equals(pk)) {
				pkValue = v;
			} else if (mf.getAttrMapping().get(name) != null && (v != null || nullables.contains(name))) {
				// Nullable fields that are null become a literal NULL with no parameter, so params
				// only grow for non-null values. Example: name="b", age=null listed as nullable
				// and id=5 give SET `name` = ?, `age` = NULL WHERE `id` = ? with params [b, 5].
				set.append(getTableColumn(entity.getClass(), name)).append(v == null ? " = NULL, " : " = ?, ");
				if (v != null)
					params.add(v);
			}
		}
		if (set.length() == 0)
			throw new HbatisException("no update field detected");
		params.add(pkValue);
		// Each SET item ends with ", ", so the last two characters are cut off before WHERE.
		String sql = "UPDATE " + getTable(entity.getClass()) + " SET " + set.substring(0, set.length() - 2) + " WHERE "
				+ getTableColumn(entity.getClass(), pk) + " = ?";
		return Tuple.apply(sql, params.toArray());
	}

	/**
	 * By primary key.
	 */
	@Override
	default <T> Tuple buildDeleteSQL(T entity) {
		ModelFabric mf = ModelBuilder.getModelFabric(entity.getClass());
		String pk = primaryKey(mf);
		// Reads the key field named by primaryKey, which is "id" when the model has no PrimaryKey
		// annotation, and then reuses the by-field path.
		Object pkValue = fieldValue(mf.getFieldMap().get(pk), entity);
		return buildDeleteByFieldSQL(Arrays.asList(Pair.of(pk, pkValue)), entity.getClass());
	}

	@Override
	default Tuple buildDeleteByFieldSQL(List<Pair> fieldPairs, Class<?> modelClass) {
		// An empty pair list yields no WHERE clause, so the statement then deletes every row of
		// the table.
		Tuple where = buildWhere(fieldPairs, modelClass);
		return Tuple.apply("DELETE FROM " + getTable(modelClass) + where.get(0), where.get(1));
	}

	@Override
	default Tuple buildQueryByFieldSQL(List<Pair> fieldPairs, Class<?> modelClass) {
		return buildQueryByFieldSQL(fieldPairs, modelClass, null);
	}

	@Override
	default Tuple buildQueryByFieldSQL(List<Pair> fieldPairs, Class<?> modelClass, String[] columns) {
		Tuple where = buildWhere(fieldPairs, modelClass);
		return Tuple.apply(buildSimpleQuery(modelClass, columns) + where.get(0), where.get(1));
	}

	@Override
	default String buildSimpleQuery(Class<?> modelClass) {
		return buildSimpleQuery(modelClass, null);
	}

	/**
	 * columns are attribute names; none means every column
	 */
	@Override
	default String buildSimpleQuery(Class<?> modelClass, String[] columns) {
		String select = "*";
		// Null or empty columns select "*". Otherwise each attribute name is translated and quoted
		// by getTableColumn.
		if (columns != null && columns.length > 0) {
			List<String> cols = new ArrayList<>();
			for (String column : columns) {
				cols.add(getTableColumn(modelClass, column));
			}
			select = String.join(", ", cols);
		}
		return "SELECT " + select + " FROM " + getTable(modelClass);
	}

	/**
	 * Tuple(" WHERE a = ? AND b = ?", values); empty pairs give no WHERE.
	 */
	private Tuple buildWhere(List<Pair> fieldPairs, Class<?> modelClass) {
		// Terms and values are kept in the same order, so the i-th ? binds the i-th pair's value.
		// Every term is an equality, and the terms are joined by AND.
		List<String> terms = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (Pair pair : fieldPairs) {
			terms.add(getTableColumn(modelClass, pair.get(0)) + " = ?");
			params.add(pair.getObject(1));
		}
		return Tuple.apply(terms.isEmpty() ? "" : " WHERE " + String.join(" AND ", terms), params.toArray());
	}

	/**
	 * the column of an attribute, the name itself when it is not mapped
	 */
	static String column(Class<?> modelClass, String name) {
		// A blank or missing mapping falls back to the attribute name, so unmapped names such as
		// "active" are still written out as columns.
		String column = ModelBuilder.getModelFabric(modelClass).getAttrMapping().get(name);
		return StrKit.isBlank(column) ? name : column;
	}

	/**
	 * a generator's script split into statements, without their ";"
	 */
	static String[] statements(String script) {
		if (script == null)
			return new String[0];
		// Splits only where ";" is directly followed by a newline, trims each piece and drops
		// blank ones. A script of two lines, each ending in ";" and a newline, gives the two
		// statements without their semicolons.
		return Arrays.stream(script.split(";\n")).map(String::trim).filter(StrKit::isNotBlank).toArray(String[]::new);
	}

	static String primaryKey(ModelFabric mf) {
		PrimaryKey pk = mf.getPrimaryKey();
		// Without a PrimaryKey annotation the key attribute is "id", the same value as the
		// annotation's default.
		return pk == null ? "id" : pk.value();
	}

	private static Object fieldValue(Field field, Object entity) {
		try {
			field.setAccessible(true);
			return field.get(entity);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new HbatisException("illegal argument or Access:", e);
		}
	}
}
