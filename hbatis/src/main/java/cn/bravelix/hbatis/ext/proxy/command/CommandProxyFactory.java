/*
 * Builds JDK dynamic proxies for one command interface, sending every call made on a proxy to the
 * given CommandProxy handler.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import java.lang.reflect.Proxy;

public class CommandProxyFactory<T> {

	private final Class<T> commandInterface;

	public CommandProxyFactory(Class<T> commandInterface) {
		this.commandInterface = commandInterface;
	}

	protected T newInstance(CommandProxy<T> commandProxy) {

		return (T) Proxy.newProxyInstance(commandInterface.getClassLoader(),
				new Class[]{commandInterface}, commandProxy);
	}
}
