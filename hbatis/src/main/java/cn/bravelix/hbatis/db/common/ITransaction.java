/*
 * Transactional work whose run returns a Ret; its isolation level defaults to
 * TransactionIsolationWrapper.ME's setting.
 */
package cn.bravelix.hbatis.db.common;

import cn.bravelix.hbatis.kit.Ret;
import cn.bravelix.hbatis.plugin.transaction.TransactionIsolationWrapper;

import java.sql.SQLException;

/**
 * Transaction
 */
public interface ITransaction {

    Ret run() throws SQLException;

    default Integer transactionIsolation() {
        return TransactionIsolationWrapper.ME.getTransactionIsolation();
    }
}
