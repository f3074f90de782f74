/*
 * Lifecycle contract for plugins: start with optional arguments, then stop.
 */
package cn.bravelix.hbatis.plugin;

public interface IPlugin {
	public boolean start(Object... objects);
	public boolean stop();
}
