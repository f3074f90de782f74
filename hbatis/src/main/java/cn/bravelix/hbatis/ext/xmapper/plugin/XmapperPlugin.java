/*
 * Starts and stops XML SQL mapping from Java code through the shared XmlSqlMapper: start loads
 * mappings from the held resource path and returns the loader's result, and stop clears everything
 * that was loaded.
 */
package cn.bravelix.hbatis.ext.xmapper.plugin;

import cn.bravelix.hbatis.ext.xmapper.xml.XmlSqlMapper;
import cn.bravelix.hbatis.plugin.IPlugin;

/**
 * 用于通过java代码方式启动xmapper
 */
public class XmapperPlugin implements IPlugin {

	private String resourcePath;

	public XmapperPlugin() {
	}

	public XmapperPlugin(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	/**
	 * Reads resourcePath as set by the constructor or setter at call time; the arguments are
	 * ignored.
	 */
	@Override
	public boolean start(Object... objects) {
		return XmlSqlMapper.get().load(resourcePath);
	}

	@Override
	public boolean stop() {
		XmlSqlMapper.get().clear();
		return true;
	}
}
