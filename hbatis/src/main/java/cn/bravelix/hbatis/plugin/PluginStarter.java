package cn.bravelix.hbatis.plugin;

import java.util.List;

/**
 * Starts the plugins in list order and stops them in reverse order.
 */
public class PluginStarter {

	private final List<IPlugin> pluginList;

	public PluginStarter(List<IPlugin> pluginList) {
		this.pluginList = pluginList;
	}

	public void start() {
		for (IPlugin plugin : pluginList) {
			plugin.start();
		}
	}

	public void stop() {
		for (int i = pluginList.size() - 1; i >= 0; i--) {
			pluginList.get(i).stop();
		}
	}
}
