/*
 * Exposes a DbOper through its single method.
 */
package cn.bravelix.hbatis.db.common;

public interface BaseDbOper {

    public DbOper getDbOper();

}
