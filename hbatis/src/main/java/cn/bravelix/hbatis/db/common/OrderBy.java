package cn.bravelix.hbatis.db.common;

/**
 * ordered to list data
 */
public enum OrderBy {
	/**
	 * Sort direction; the names match the SQL keywords ASC and DESC.
	 */
	ASC, DESC;
}
