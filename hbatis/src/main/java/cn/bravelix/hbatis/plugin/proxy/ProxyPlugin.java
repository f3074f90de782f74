package cn.bravelix.hbatis.plugin.proxy;

import cn.bravelix.hbatis.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds plugins named in configuration and starts them in the order added, stops them in reverse.
 */
public class ProxyPlugin implements IPlugin {

	private final List<IPlugin> pluginList = new ArrayList<>();

	public void addPlugin(IPlugin plugin) {
		pluginList.add(plugin);
	}

	@Override
	public boolean start(Object... objects) {
		for (IPlugin plugin : pluginList) {
			plugin.start(objects);
		}
		return true;
	}

	@Override
	public boolean stop() {
		for (int i = pluginList.size() - 1; i >= 0; i--) {
			pluginList.get(i).stop();
		}
		return true;
	}
}
