/*
 * Holds what an FS builder collected: FS writes the package-private fields and dialect code reads
 * them through the getters. Collections start empty, while strings such as orderBy, groupBy and
 * limitSQL stay null until FS sets them. conditionSQL and paramValues go together: the nth ? of
 * the conditions binds the nth value, and FS appends the limit value after them unless the build
 * is a count.
 */
package cn.bravelix.hbatis.db.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an FS collected, read by the dialect's SqlBuilder. Columns are already escaped.
 */
public class FluentSqlParams<T> {

	Class<T> modelClass;
	String tableName;
	/**
	 * attribute -> escaped column
	 */
	Map<String, String> attrs = new LinkedHashMap<>();
	String hint;
	boolean distinct;
	boolean count;
	boolean singleField;
	String selectColumns;
	String selectExpressionColumns;
	List<String> excludedColumns = new ArrayList<>();
	/**
	 * " AND a = ? AND b = ?"
	 */
	StringBuilder conditionSQL = new StringBuilder();
	String groupBy;
	String orderBy;
	String limitSQL;
	/**
	 * Replaced by a fresh copy of FS's condition values on each build(); null until the first
	 * build().
	 */
	List<Object> paramValues;
	Map<String, Object> updateColumns = new LinkedHashMap<>();
	Map<String, String> updateColumnExpression = new LinkedHashMap<>();
	T model;

	/**
	 * the escaped column of an attribute, the name itself when it is not mapped
	 */
	public String mapColumn(String attribute) {
		// Example: with attrs {userName -> user_name}, "userName" gives "user_name", while an
		// unmapped "count(*)" passes through unchanged.
		String column = attrs.get(attribute);
		return column == null ? attribute : column;
	}

	public Class<T> getModelClass() {
		return modelClass;
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, String> getAttrs() {
		return attrs;
	}

	public String getHint() {
		return hint;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isCount() {
		return count;
	}

	public boolean isSingleField() {
		return singleField;
	}

	public String getSelectColumns() {
		return selectColumns;
	}

	public String getSelectExpressionColumns() {
		return selectExpressionColumns;
	}

	/**
	 * attribute names, as ModelBuilder.buildColumnsByExcluded takes them
	 */
	public List<String> getExcludedColumns() {
		return excludedColumns;
	}

	public StringBuilder getConditionSQL() {
		return conditionSQL;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public String getLimitSQL() {
		return limitSQL;
	}

	public List<Object> getParamValues() {
		return paramValues;
	}

	public Map<String, Object> getUpdateColumns() {
		return updateColumns;
	}

	public Map<String, String> getUpdateColumnExpression() {
		return updateColumnExpression;
	}

	public T getModel() {
		return model;
	}
}
