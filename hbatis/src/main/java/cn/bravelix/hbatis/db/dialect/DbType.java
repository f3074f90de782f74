/*
 * Maps each dbtype setting to one dialect instance shared by every user of the constant; the match
 * is case-insensitive, so "MySQL" finds MYSQL.
 */
package cn.bravelix.hbatis.db.dialect;

/**
 * 数据库类型, value 为配置中的 dbtype
 */
public enum DbType {
	MYSQL("mysql", new MysqlDialect()), ORACLE("oracle", new OracleDialect()), SQLSERVER("sqlserver", new SqlserverDialect());

	private final String value;
	private final Dialect dialect;

	private DbType(String value, Dialect dialect) {
		this.value = value;
		this.dialect = dialect;
	}

	public String getValue() {
		return value;
	}

	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * null for an unknown value
	 */
	public static DbType getDbType(String value) {
		for (DbType dbType : values()) {
			// Called on the constant's value, so a null argument matches nothing and yields null
			// rather than throwing.
			if (dbType.value.equalsIgnoreCase(value)) {
				return dbType;
			}
		}
		return null;
	}
}
