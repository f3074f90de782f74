/*
 * AOP Alliance interceptor that runs each intercepted call inside a transaction. The transaction
 * is configured by the called method's Transactional annotation, and invocation.proceed() is the
 * transactional work.
 */
package cn.bravelix.hbatis.ext.transaction.guice;

import cn.bravelix.hbatis.ext.transaction.AbstractTransactionalSupport;
import cn.bravelix.hbatis.ext.transaction.Transactional;
import cn.bravelix.hbatis.log.GLog;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class TransactionalInterceptor extends AbstractTransactionalSupport implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		GLog.debug("TransactionalInterceptor bingo");
		return transaction(invocation.getMethod().getAnnotation(Transactional.class), () -> invocation.proceed());
	}
	
}
