/*
 * Runs a method's work inside a database transaction described by a Transactional annotation.
 * transaction picks the datasource and wraps the Invoker in an ITransaction whose run turns any
 * thrown error into an error Ret. It passes that to the DaoService and then unwraps the Ret it
 * gets back. Success yields the method's result; failure is rethrown as TransactionException
 * carrying the recorded code, message and cause. Subclasses supply the Invoker from their own
 * interception mechanism.
 */
package cn.bravelix.hbatis.ext.transaction;

import cn.bravelix.hbatis.db.common.ITransaction;
import cn.bravelix.hbatis.exception.ErrorCodeRecordable;
import cn.bravelix.hbatis.exception.TransactionException;
import cn.bravelix.hbatis.ext.common.repository.DaoService;
import cn.bravelix.hbatis.ext.ctxds.DynamicDatasourceProvider;
import cn.bravelix.hbatis.ext.starter.util.DaoHelper;
import cn.bravelix.hbatis.kit.Ret;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class AbstractTransactionalSupport {

    protected Object transaction(Transactional trans, Invoker invoker) {
        String truelyDatasource = trans.dynamic() ? DynamicDatasourceProvider.create().getDatasource() : trans.datasource();
        // A blank name, including the annotation's empty default, falls back to the default
        // DaoService.
        DaoService daoService = StrKit.isBlank(truelyDatasource) ? DaoHelper.create() : DaoHelper.create(truelyDatasource);
        
        ITransaction transaction = new ITransaction() {

            @Override
            public Ret run() throws SQLException {
                final Ret result = Ret.success();
                try {
                    result.setData(invoker.invoke());
                    return result;
                } catch (Throwable e) {
                    GLog.error("proceed error", e);
                    // A blank message or the literal text "null" is replaced by a fixed fallback
                    // message.
                    String msg = !StrKit.isBlank(e.getMessage()) && !"null".equals(e.getMessage()) ? e.getMessage() : "执行事务异常";
                    int code = Ret.ERROR_CODE;
                    if(ErrorCodeRecordable.class.isAssignableFrom(e.getClass())) {
                        code = ( (ErrorCodeRecordable)e ).getCode();
                    }
                    return Ret.error(code, msg, e);
                }
            }

            @Override
            public Integer transactionIsolation() {
                int ti = trans.transactionIsolation();
                // only the JDBC isolation levels (none, read uncommitted, read committed, repeatable read, serializable)
                if(ti == Connection.TRANSACTION_NONE || ti == Connection.TRANSACTION_READ_UNCOMMITTED 
                        || ti == Connection.TRANSACTION_READ_COMMITTED  || ti == Connection.TRANSACTION_REPEATABLE_READ 
                        || ti == Connection.TRANSACTION_SERIALIZABLE) {
                    return ti;
                }
                // Any other value, such as the annotation default -1, defers to the interface's
                // default isolation.
                return ITransaction.super.transactionIsolation();
            }

        };
        
        Ret r = daoService.transactionWithReturn(transaction);
        if(r.isSuccess()) {
            // In a nested transaction the data is itself the Ret built by run, so its success is
            // checked again before unwrapping.
            if(r.isNestedTransaction()) {
                Ret ret = (Ret) r.getData();
                if(!ret.isSuccess()) {
                    throw new TransactionException(ret.getCode(), ret.getError(), ret.getCause());
                }
                return ret.getData();
            }
            return r.getData();
        }
        throw new TransactionException(r.getCode(), r.getError(), r.getCause());
    }

    protected interface Invoker {
        public Object invoke() throws Throwable;
    }

}
