package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.db.mapper.ModelBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Fluent SQL on one model: attribute names become the model's columns, escaped by getEscape.
 * The dialect turns build() into SQL (buildSelectSQL, buildCountSQL, buildInsertSQL ...).
 */
public class FS<T> {

	private final FluentSqlParams<T> params = new FluentSqlParams<>();
	/**
	 * values of the conditions, in order
	 */
	private final List<Object> conditionValues = new ArrayList<>();
	private Integer limit;
	/**
	 * set by count() and singleField(), read by the next build() only
	 */
	private boolean count, singleField;

	public FS<T> init(Class<T> modelClass) {
		String[] escape = getEscape();
		params.modelClass = modelClass;
		params.tableName = escape[0] + ModelBuilder.getModelTable(modelClass) + escape[1];
		for (Map.Entry<String, String> entry : ModelBuilder.getModelFabric(modelClass).getAttrMapping().entrySet()) {
			params.attrs.put(entry.getKey(), escape[0] + entry.getValue() + escape[1]);
		}
		return this;
	}

	/**
	 * opening and closing escape of names; none here
	 */
	protected String[] getEscape() {
		return new String[] { "", "" };
	}

	public FluentSqlParams<T> build() {
		params.count = count;
		params.singleField = singleField;
		count = singleField = false;
		params.paramValues = new ArrayList<>(conditionValues);
		// the limit value follows the conditions' values; a count has no limit
		if (limit != null && !params.count) {
			params.paramValues.add(limit);
		}
		if (limit != null) {
			// LIMIT on MySQL; OFFSET/FETCH on SQL Server and Oracle 12c, SQL Server only after an ORDER BY
			String escape = getEscape()[0];
			params.limitSQL = "`".equals(escape) ? " LIMIT ?"
					: ("[".equals(escape) && params.orderBy == null ? " ORDER BY (SELECT 0)" : "") + " OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY";
		}
		return params;
	}

	/**
	 * set by count queries for the next build, read by buildCountSQL
	 */
	public FS<T> count() {
		count = true;
		return this;
	}

	/**
	 * set by single field queries for the next build, read by buildSelectSQL
	 */
	public FS<T> singleField() {
		singleField = true;
		return this;
	}

	public FS<T> select(String... attributes) {
		params.selectColumns = columns(attributes);
		return this;
	}

	/**
	 * expressions written as given, such as "count(*) AS total"; spaced as buildSelectSQL needs
	 */
	public FS<T> selectExpression(String... expressions) {
		params.selectExpressionColumns = " " + String.join(", ", expressions) + " ";
		return this;
	}

	public FS<T> exclude(String... attributes) {
		params.excludedColumns.addAll(Arrays.asList(attributes));
		return this;
	}

	public FS<T> distinct() {
		params.distinct = true;
		return this;
	}

	public FS<T> hint(String hint) {
		params.hint = hint;
		return this;
	}

	public FS<T> eq(String attribute, Object value) {
		return where(attribute, "=", value);
	}

	/**
	 * attribute op ?, e.g. where("age", ">", 18)
	 */
	public FS<T> where(String attribute, String op, Object value) {
		params.conditionSQL.append(" AND ").append(params.mapColumn(attribute)).append(' ').append(op).append(" ?");
		conditionValues.add(value);
		return this;
	}

	public FS<T> in(String attribute, Collection<?> values) {
		params.conditionSQL.append(" AND ").append(params.mapColumn(attribute)).append(" IN (")
				.append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
		conditionValues.addAll(values);
		return this;
	}

	public FS<T> isNull(String attribute) {
		params.conditionSQL.append(" AND ").append(params.mapColumn(attribute)).append(" IS NULL");
		return this;
	}

	public FS<T> groupBy(String... attributes) {
		params.groupBy = " " + columns(attributes);
		return this;
	}

	public FS<T> orderBy(String attribute, OrderBy orderBy) {
		params.orderBy = (params.orderBy == null ? " " : params.orderBy + ", ") + params.mapColumn(attribute) + " " + orderBy.name();
		return this;
	}

	public FS<T> limit(int limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * a column value of insert or update; null updates to NULL
	 */
	public FS<T> set(String attribute, Object value) {
		params.updateColumns.put(params.mapColumn(attribute), value);
		return this;
	}

	/**
	 * update to an expression written as given, such as setExpression("count", "count + 1")
	 */
	public FS<T> setExpression(String attribute, String expression) {
		params.updateColumnExpression.put(params.mapColumn(attribute), expression);
		return this;
	}

	/**
	 * entity of insert/update/delete: its non null fields are used
	 */
	public FS<T> model(T model) {
		params.model = model;
		return this;
	}

	private String columns(String... attributes) {
		return Arrays.stream(attributes).map(params::mapColumn).collect(Collectors.joining(", "));
	}
}
