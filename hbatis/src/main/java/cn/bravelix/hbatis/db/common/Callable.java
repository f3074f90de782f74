/*
 * Work run against a JDBC Connection, returning a value or throwing SQLException.
 */
package cn.bravelix.hbatis.db.common;

import java.sql.Connection;
import java.sql.SQLException;

public interface Callable<T> {

    T call(Connection conn) throws SQLException;
}
