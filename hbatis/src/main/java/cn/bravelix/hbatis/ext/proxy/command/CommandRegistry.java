/*
 * Keeps a single shared map from each command interface to its proxy factory, filled by the
 * addCommond overloads and read by getCommand, which builds a fresh proxy on every call.
 * Registering by class name loads the class first. A type that is not an interface is skipped
 * without error, and registering the same interface twice throws.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.log.GLog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.ClassUtils;

/**
 * 命令注册器
 **/
public enum CommandRegistry {

INSTANCE;
    /**
     * Keyed by the interface Class object itself; getCommands exposes the key set read-only.
     */
    private final Map<Class<?>, CommandProxyFactory<?>> knownCommands = new HashMap<>();

    public <T> boolean hasCommand(Class<T> type) {
        return knownCommands.containsKey(type);
    }

    public <T> void addCommond(Class<T> type) {
        if (type.isInterface()) {
            if (hasCommand(type)) {
                throw new HbatisException("Type " + type + " is already known to the CommandRegistry.");
            }
            knownCommands.put(type, new CommandProxyFactory<>(type));
            GLog.debug("hbatis command: {} registry ok",type.getName());
        }
    }

    public  <T> void addCommond(String className) {
        Class<T> type = null;
        try {
            // Load failures are logged and swallowed, leaving type null, so the method returns
            // without registering anything.
            type = (Class<T>) ClassUtils.forName(className, null);
        } catch (ClassNotFoundException | LinkageError  e) {
            GLog.error("className error",e);
        }
        if (type == null ){
            return;
        }
        addCommond(type);
    }


    /**
     * Gets an instance of ActualCommand interface.
     *
     * @param <T>  the generic type
     * @param type
     *          the type of ActualCommand
     *
     * @return The command instance
     */
    public <T> T getCommand(Class<T> type)  {
        final CommandProxyFactory<T> commandProxyFactory = (CommandProxyFactory<T>) knownCommands.get(type);
        if (commandProxyFactory == null) {
            throw new HbatisException("Type " + type + " is not known to the CommandRegistry.");
        }
        try {
            // Any failure while building the proxy, including one from the CommandProxy
            // constructor, is rethrown wrapped in HbatisException with the cause kept.
            return commandProxyFactory.newInstance(new CommandProxy<>(type));
        } catch (Exception e) {
            throw new HbatisException("Error getting command instance. Cause: " + e, e);
        }
    }


    public Collection<Class<?>> getCommands() {
        return Collections.unmodifiableCollection(knownCommands.keySet());
    }
}
