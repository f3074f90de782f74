/*
 * Builds SQL text and positional parameters for a model-mapped table, either through
 * dialect-specific abstract methods or through the default builders for the fluent DSL. Each
 * default builder calls fluentSql.build() once and reads only that FluentSqlParams. From it, the
 * builder appends an optional hint, the statement keyword, the table name and the column or SET
 * lists, then adds the condition text behind WHERE. Parameter values are collected in the same
 * order as the '?' placeholders they fill. Entity-mode branches read the model's fields by
 * reflection through ModelFabric and skip fields that have no column mapping. Results come back as
 * a Tuple for selects or a Pair of sql and params, and params is null when there are none.
 */
package cn.bravelix.hbatis.db.dialect.sql;

import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.FluentSqlParams;
import cn.bravelix.hbatis.db.mapper.ModelBuilder;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.model.BaseModel;
import cn.bravelix.hbatis.ext.model.Model;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.kit.Tuple;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SqlBuilder {

	/**
	 * Only the fluent DSL builders below have default bodies; paging, entity CRUD, DDL and the
	 * validation query are left to each implementation.
	 */
	public Tuple buildPaginatorSql(String originSql, int pageNumber, int pageSize);

	public <T> Tuple buildDeleteSQL(T entity);

	public <T> Tuple buildInsertSQL(T entity);

	public <T> Tuple buildUpdateSQL(T entity);

	public Tuple buildDeleteByFieldSQL(List<Pair> fieldPairs, Class<?> modelClass);

	public Tuple buildQueryByFieldSQL(List<Pair> fieldPairs, Class<?> modelClass);

	public Tuple buildQueryByFieldSQL(List<Pair> fieldPairs, Class<?> modelClass, String[] columns);

	public String buildSimpleQuery(Class<?> modelClass);

	public String buildSimpleQuery(Class<?> modelClass, String[] columns);

	public String getTable(Class<?> modelClass);

	public String getTableColumn(Class<?> modelClass, String name);

	public String[] buildCreateTableDDL(Class<?> modelClass);

	public String[] buildModifyTableColumnDDL(Class<?> modelClass, String column);

	public String[] buildAddTableColumnDDL(Class<?> modelClass, String column);

	public String buildValidateQuery();

	// fs dsl sql

	default Tuple buildSelectSQL(FS<?> fluentSql) {

		// Everything below reads this one built snapshot, so the DSL state is resolved only once
		// per call.
		FluentSqlParams<?> sqlParams = fluentSql.build();

		StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(sqlParams.getHint()))
			sql.append(sqlParams.getHint()).append(" ");

		sql.append("SELECT");

		if (sqlParams.isDistinct()) {
			sql.append(" DISTINCT");
		}

		String singleField = null;
		Class<?> singleFieldClass = null;
		// In single-field mode the returned result class becomes the Java type of the first
		// selected column instead of the model class.
		if (sqlParams.isSingleField()) {
			if (StrKit.isBlank(sqlParams.getSelectColumns()) && StrKit.isBlank(sqlParams.getSelectExpressionColumns()))
				throw new HbatisException("need one column at least");
			// Stays Object when only expression columns are given, since there is then no model
			// field to look up.
			singleFieldClass = Object.class;
			// 如果有配置字段找类
			if (StrKit.isNotBlank(sqlParams.getSelectColumns())) {
				// Only the first comma-separated column counts, e.g. "name, age" gives "name".
				singleField = sqlParams.getSelectColumns().split(",")[0].trim();

				String bingoAttr = null;
				Map<String, String> attrs = sqlParams.getAttrs();
				// Matches either the attribute name (key) or its column (value); there is no
				// break, so the last matching entry wins.
				for (Map.Entry<String, String> entry : attrs.entrySet()) {
					if (singleField.equals(entry.getKey()) || singleField.equals(entry.getValue())) {
						bingoAttr = entry.getKey();
					}
				}
				if (bingoAttr == null)
					throw new HbatisException("no field specified");

				Map<String, Field> fieldMap = ModelBuilder.getModelFabric(sqlParams.getModelClass()).getFieldMap();
				singleFieldClass = fieldMap.get(bingoAttr).getType();
			}
		}

		boolean hasSelected = false;
		// Explicit columns take precedence; the excluded-column list is used only when no columns
		// were selected.
		if (StrKit.isNotBlank(sqlParams.getSelectColumns())) {
			sql.append(' ').append(sqlParams.getSelectColumns()).append(' ');
			hasSelected = true;
		} else if (sqlParams.getExcludedColumns() != null && !sqlParams.getExcludedColumns().isEmpty()) {
			sql.append(' ').append(ModelBuilder.buildColumnsByExcluded(sqlParams.getModelClass(), sqlParams.getExcludedColumns())).append(' ');
			hasSelected = true;
		}
		// Expression columns follow any plain columns, with a comma only if something was already
		// selected; "*" is used only when neither exists, e.g. "SELECT * FROM t".
		if (StrKit.isNotBlank(sqlParams.getSelectExpressionColumns())) {
			sql.append(hasSelected ? "," : "").append(sqlParams.getSelectExpressionColumns());
		} else if (!hasSelected) {
			sql.append(" * ");
		}

		sql.append("FROM ").append(sqlParams.getTableName());

		if (sqlParams.getConditionSQL().length() > 0) {

			// The condition text is expected to start with " AND "; dropping those five characters
			// turns " AND id = ?" into "id = ?".
			sql.append(" WHERE ").append(sqlParams.getConditionSQL().substring(" AND ".length()));
		}

		if (StrKit.isNotBlank(sqlParams.getGroupBy())) {
			// Appended with no separating space, so the stored group-by text must supply its own
			// leading space; the same holds for order-by and the limit text.
			sql.append(" GROUP BY").append(sqlParams.getGroupBy());
		}

		if (StrKit.isNotBlank(sqlParams.getOrderBy())) {
			sql.append(" ORDER BY").append(sqlParams.getOrderBy());
		}

		if (StrKit.isNotBlank(sqlParams.getLimitSQL())) {
			sql.append(sqlParams.getLimitSQL());
		}

		// A null or empty parameter list leaves params as null rather than an empty array.
		int len = sqlParams.getParamValues() != null && !sqlParams.getParamValues().isEmpty() ? sqlParams.getParamValues().size() : 0;
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			sqlParams.getParamValues().toArray(params);
		}

		GLog.debug("sql:{}, params:{}", sql.toString(), params);
		// The third element is the result class: the single field's type in single-field mode,
		// otherwise the model class.
		return Tuple.apply(sql.toString(), params, singleFieldClass == null ? sqlParams.getModelClass() : singleFieldClass);
	}

	default Pair buildUpdateSQL(FS<?> fluentSql) {
		FluentSqlParams<?> sqlParams = fluentSql.build();
		// Holds only SET-clause values; they are placed before the WHERE values at the end,
		// matching placeholder order.
		List<Object> paramsUpdate = new ArrayList<>();
		StringBuilder sql = new StringBuilder();

		if (StrKit.isNotBlank(sqlParams.getHint()))
			sql.append(sqlParams.getHint()).append(" ");

		sql.append("UPDATE ").append(sqlParams.getTableName()).append(" SET ");

		StringBuilder setSQL = new StringBuilder();

		// Guards against adding the gmtModify assignment twice when both the expression and column
		// branches run.
		boolean gmtUpdated = false;
		if (null != sqlParams.getUpdateColumnExpression() && !sqlParams.getUpdateColumnExpression().isEmpty()) {

			// Expressions are copied as raw SQL and add no parameters.
			sqlParams.getUpdateColumnExpression().forEach((key, value) -> {
				setSQL.append(key).append(" = ").append(value).append(", ");
			});

			// For BaseModel types, gmtModify is set to the current time unless the caller already
			// assigns that column.
			if (!gmtUpdated && BaseModel.class.isAssignableFrom(sqlParams.getModelClass())) {
				String gmtModify = sqlParams.mapColumn("gmtModify");
				if (!sqlParams.getUpdateColumnExpression().containsKey(gmtModify)) {
					setSQL.append(gmtModify).append(" = ?, ");
					paramsUpdate.add(new Date());
					gmtUpdated = true;
				}
			}
		}

		if (null != sqlParams.getUpdateColumns() && !sqlParams.getUpdateColumns().isEmpty()) {

			sqlParams.getUpdateColumns().forEach((key, value) -> {
				// A null value becomes a literal NULL with no parameter; any other value gets a
				// placeholder.
				if (value == null) {
					setSQL.append(key).append(" = NULL, ");
				} else {
					setSQL.append(key).append(" = ?, ");
					paramsUpdate.add(value);
				}
			});

			if (!gmtUpdated && BaseModel.class.isAssignableFrom(sqlParams.getModelClass())) {
				String gmtModify = sqlParams.mapColumn("gmtModify");
				if (!sqlParams.getUpdateColumns().containsKey(gmtModify)) {
					setSQL.append(gmtModify).append(" = ?, ");
					paramsUpdate.add(new Date());
					gmtUpdated = true;
				}
			}

		} else if (null != sqlParams.getModel()) { // entity mode
			ModelFabric mf = ModelBuilder.getModelFabric(sqlParams.getModelClass());

			List<Field> fields = mf.getFields();
			Map<String, String> attrs = mf.getAttrMapping();

			// Fields listed as nullable on a Model are written as NULL when null; for other
			// entities every null field is left out.
			Set<String> nullableSets = new HashSet<>();
			if (sqlParams.getModel() instanceof Model) {
				nullableSets = ((Model) sqlParams.getModel()).getNullableFields();
			}

			// The timestamp is set on the entity before the field loop, so the loop reads it like
			// any other field.
			if (sqlParams.getModel() instanceof BaseModel) {
				((BaseModel) sqlParams.getModel()).setGmtModify(new Date());
			}

			try {
				for (Field field : fields) {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object v = field.get(sqlParams.getModel());
					String column = attrs.get(fieldName);

					if (column == null)
						continue;

					// Non-null values are bound, null nullable fields become NULL, and other null
					// fields are omitted from SET.
					boolean nullable = nullableSets.contains(fieldName);

					if (v != null) {
						setSQL.append(column).append(" = ?, ");
						paramsUpdate.add(v);
						continue;
					}
					if (nullable) {
						setSQL.append(column).append(" = NULL, ");
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new HbatisException("illegal argument or Access:", e);
			}
		}

		// Removes the trailing ", "; with no SET items, length minus 2 is negative and substring
		// throws StringIndexOutOfBoundsException.
		sql.append(setSQL.substring(0, setSQL.length() - 2));

		if (sqlParams.getConditionSQL().length() > 0) {
			sql.append(" WHERE ").append(sqlParams.getConditionSQL().substring(" AND ".length()));
		}

		List<Object> paramsListFinal = new ArrayList<>();
		List<Object> paramsListPre = sqlParams.getParamValues();
		if (paramsListPre == null)
			paramsListPre = new ArrayList<>();

		// SET values first, then condition values, e.g. "SET a = ? WHERE id = ?" gets [aValue,
		// idValue].
		paramsListFinal.addAll(paramsUpdate);
		paramsListFinal.addAll(paramsListPre);
		int len = paramsListFinal.size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			paramsListFinal.toArray(params);
		}
		GLog.debug("sql:{}, params:{}", sql.toString(), params);
		return Pair.of(sql.toString(), params);
	}

	default Pair buildInsertSQL(FS<?> fluentSql) {
		FluentSqlParams<?> sqlParams = fluentSql.build();
		// Both builders get a leading comma before each item, which substring(1) removes later:
		// ",name,?" style becomes "name" and "?".
		StringBuilder columnNames = new StringBuilder();
		StringBuilder placeholder = new StringBuilder();
		List<Object> insertParams = new ArrayList<>();

		StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(sqlParams.getHint()))
			sql.append(sqlParams.getHint()).append(" ");
		sql.append("INSERT INTO ").append(sqlParams.getTableName());

		boolean hasField = false;
		// Every entry is bound as a parameter, null values included, unlike the update builder,
		// which writes NULL literally.
		if (null != sqlParams.getUpdateColumns() && !sqlParams.getUpdateColumns().isEmpty()) {
			Map<String, Object> uc = sqlParams.getUpdateColumns();
			Set<Map.Entry<String, Object>> entrySets = uc.entrySet();

			for (Map.Entry<String, Object> entry : entrySets) {
				columnNames.append(",").append(entry.getKey());
				placeholder.append(",?");
				insertParams.add(entry.getValue());
				hasField = true;
			}

			// Each missing timestamp column gets its own new Date; hasField is not set here, so
			// timestamps alone never satisfy the field check.
			if (BaseModel.class.isAssignableFrom(sqlParams.getModelClass())) {

				// 更新gmtModify
				String gmtModify = sqlParams.mapColumn("gmtModify");
				if (!sqlParams.getUpdateColumns().containsKey(gmtModify)) {
					columnNames.append(",").append(gmtModify);
					placeholder.append(",?");
					insertParams.add(new Date());
				}

				// 更新gmtCreate
				String gmtCreate = sqlParams.mapColumn("gmtCreate");
				if (!sqlParams.getUpdateColumns().containsKey(gmtCreate)) {
					columnNames.append(",").append(gmtCreate);
					placeholder.append(",?");
					insertParams.add(new Date());
				}
			}

		} else if (null != sqlParams.getModel()) { // entity mode
			ModelFabric mf = ModelBuilder.getModelFabric(sqlParams.getModelClass());

			List<Field> fields = mf.getFields();
			Map<String, String> attrs = mf.getAttrMapping();
			// Both timestamps share one Date instance so create and modify times are identical on
			// a new row.
			if (BaseModel.class.isAssignableFrom(sqlParams.getModelClass())) {
				Date c = new Date();
				((BaseModel) sqlParams.getModel()).setGmtModify(c);
				((BaseModel) sqlParams.getModel()).setGmtCreate(c);
			}

			try {
				for (Field field : fields) {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object v = field.get(sqlParams.getModel());
					String column = attrs.get(fieldName);
					if (column == null)
						continue;
					// Only non-null mapped fields are inserted, leaving null columns to the
					// database's own handling.
					if (v != null) {
						columnNames.append(",").append(column);
						placeholder.append(",?");
						insertParams.add(v);
						hasField = true;
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new HbatisException("illegal argument or Access:", e);
			}
		}

		// Thrown when neither update columns nor any non-null mapped entity field produced a
		// column.
		if (!hasField)
			throw new HbatisException("no insert field detected");

		// Example: columns ",id,name" and placeholders ",?,?" yield "(id,name) VALUES (?,?)".
		sql.append("(").append(columnNames.substring(1)).append(")").append(" VALUES (").append(placeholder.substring(1)).append(")");

		List<Object> paramsListFinal = new ArrayList<>();
		paramsListFinal.addAll(insertParams);

		int len = paramsListFinal.size();
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			paramsListFinal.toArray(params);
		}
		GLog.debug("sql:{}, params:{}", sql.toString(), params);
		return Pair.of(sql.toString(), params);
	}

	default Pair buildDeleteSQL(FS<?> fluentSql) {
		FluentSqlParams<?> sqlParams = fluentSql.build();
		List<Object> paramsDelete = new ArrayList<>();
		StringBuilder sql = new StringBuilder();

		if (StrKit.isNotBlank(sqlParams.getHint()))
			sql.append(sqlParams.getHint()).append(" ");

		sql.append("DELETE FROM ").append(sqlParams.getTableName());
		// Condition mode takes precedence; the entity's fields are used as equality filters only
		// when no condition was built.
		if (sqlParams.getConditionSQL().length() > 0) {

			sql.append(" WHERE ").append(sqlParams.getConditionSQL().substring(" AND ".length()));
			List<Object> paramsListPre = sqlParams.getParamValues();
			if (paramsListPre == null)
				paramsListPre = new ArrayList<>();
			paramsDelete.addAll(paramsListPre);
		} else if (null != sqlParams.getModel()) { // entity mode
			StringBuilder columnNames = new StringBuilder();
			ModelFabric mf = ModelBuilder.getModelFabric(sqlParams.getModelClass());

			List<Field> fields = mf.getFields();
			Map<String, String> attrs = mf.getAttrMapping();

			try {
				for (Field field : fields) {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object v = field.get(sqlParams.getModel());
					String column = attrs.get(fieldName);
					if (column == null)
						continue;
					if (v != null) {
						// Non-null mapped fields are joined with " and "; the trailing five
						// characters are cut later, e.g. "id = ? and name = ? and " becomes "id =
						// ? and name = ?".
						columnNames.append(column).append(" = ? and ");
						paramsDelete.add(v);
					}
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new HbatisException("illegal argument or Access:", e);
			}

			// With no non-null mapped field, or with neither condition nor model, the DELETE is
			// emitted with no WHERE clause.
			if (columnNames.length() > 0)
				sql.append(" WHERE ").append(columnNames.substring(0, columnNames.length() - 5));
		}

		List<Object> paramsListFinal = new ArrayList<>();

		paramsListFinal.addAll(paramsDelete);

		int len = paramsListFinal.size();
		Object[] params = null;
		if (len > 0) {

			params = new Object[len];
			paramsListFinal.toArray(params);
		}
		GLog.debug("sql:{}, params:{}", sql.toString(), params);
		return Pair.of(sql.toString(), params);
	}

	default Pair buildCountSQL(FS<?> fluentSql) {
		FluentSqlParams<?> sqlParams = fluentSql.build();
		// Requires the DSL to have been marked as a count query; otherwise no SQL is built.
		if (!sqlParams.isCount())
			throw new HbatisException("not count sql");
		StringBuilder sql = new StringBuilder();
		if (StrKit.isNotBlank(sqlParams.getHint()))
			sql.append(sqlParams.getHint()).append(" ");

		// Produces "SELECT  COUNT(*) FROM table"; group-by, order-by and limit settings are not
		// applied here.
		sql.append("SELECT").append(" ").append(" COUNT(*) ");

		sql.append("FROM ").append(sqlParams.getTableName());

		if (sqlParams.getConditionSQL().length() > 0) {

			sql.append(" WHERE ").append(sqlParams.getConditionSQL().substring(" AND ".length()));
		}

		// As in the select builder, params is null when there are no condition values.
		int len = sqlParams.getParamValues() != null && !sqlParams.getParamValues().isEmpty() ? sqlParams.getParamValues().size() : 0;
		Object[] params = null;
		if (len > 0) {
			params = new Object[len];
			sqlParams.getParamValues().toArray(params);
		}
		GLog.debug("sql:{}, params:{}", sql.toString(), params);
		return Pair.apply(sql.toString(), params);
	}

}
