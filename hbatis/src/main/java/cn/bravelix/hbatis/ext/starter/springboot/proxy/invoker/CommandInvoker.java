/*
 * Two-call contract every invoker implements: invoke runs the prepared command and returns its
 * result, with releaseResource declared beside it.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker;

public interface CommandInvoker {
	Object invoke();
	void releaseResource();
}
