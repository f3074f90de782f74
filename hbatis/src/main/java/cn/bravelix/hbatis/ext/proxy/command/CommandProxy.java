/*
 * Dynamic-proxy handler that turns each call on a command interface into one SQL execution. It
 * looks up cached method metadata, resolves the arguments into a Tuple and runs a new
 * CommandInvokeHandler, which is released in a finally block even when the call throws.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import cn.bravelix.hbatis.kit.Tuple;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 命令接口代理: 每个方法按其@Resource执行SQL
 */
public class CommandProxy<T> implements InvocationHandler {

	private final Class<T> commandInterface;

	public CommandProxy(Class<T> commandInterface) {
		this.commandInterface = commandInterface;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// equals/hashCode/toString 由代理自身回答
		if (Object.class.equals(method.getDeclaringClass())) {
			switch (method.getName()) {
			case "equals":
				// Identity comparison: two proxies are equal only when they are the same object.
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				return commandInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
			}
		}
		MethodMetadata metadata = MethodMetadata.get(commandInterface, method);
		Tuple tuple = metadata.resove(args);
		CommandInvokeHandler handler = new CommandInvokeHandler(metadata, tuple);
		try {
			return handler.invoke();
		} finally {
			handler.releaseResource();
		}
	}
}
