/*
 * Contract each command invoker meets: invoke runs it, plus a releaseResource hook.
 */
package cn.bravelix.hbatis.ext.proxy.invoker;

public interface CommandInvoker {

	
	public Object invoke();
	public void releaseResource();
}
