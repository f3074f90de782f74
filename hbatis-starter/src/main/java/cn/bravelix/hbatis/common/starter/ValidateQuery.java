/*
 * Single-instance enum that answers the connection validation SQL of a dbtype value by asking the
 * matching DbType's dialect to build it.
 */
package cn.bravelix.hbatis.common.starter;

import cn.bravelix.hbatis.db.dialect.DbType;

/**
 * 数据库类型对应的连接校验SQL
 */
public enum ValidateQuery {

    ME;

    public String getValidateQuery(String dbType) {
        return DbType.getDbType(dbType).getDialect().buildValidateQuery();
    }
}
