/*
 * Combines FluentSqlSupport with entity-level insert, update, delete and lookup by id,
 * transactions, and ds for switching to another datasource's service.
 */
package cn.bravelix.hbatis.ext.starter.util;

import cn.bravelix.hbatis.db.common.FS;
import cn.bravelix.hbatis.db.common.ITransaction;
import cn.bravelix.hbatis.ext.common.repository.DaoService;
import cn.bravelix.hbatis.ext.common.repository.FluentSqlSupport;
import cn.bravelix.hbatis.kit.Ret;

import java.io.Serializable;

public interface SimpleDaoService extends FluentSqlSupport {
    /**
     * In DefaultSimpleDaoService, null or blank selects the default instance, and any other name
     * gets or creates one.
     */
    SimpleDaoService ds(String ds);

    <T> Ret addWithRet(T t);

    <T> int update(T t);

    <T> int delete(T t);

    <T> int deleteByPk(Object id, Class<T> clz);

    <T> T get(Object id, Class<T> clz);

    <T> Serializable addObject(T t);

    <T> boolean justAdd(T t);

    boolean transaction(ITransaction transactions);

    Ret transactionWithReturn(ITransaction transactions);

    DaoService create();

    <T> FS<T> createFS(Class<T> clazz);
}
