/*
 * Plugin whose start walks the configured classpath folders and loads every .sql resource through
 * ClasspathSqlResource. Its stop clears that cache.
 */
package cn.bravelix.hbatis.ext.mirage.plugin;

import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.kit.ClassUtil;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

import java.util.List;

/**
 * 预加载classpath目录(含子目录, 目录或jar中均可)下的.sql文件到ClasspathSqlResource的缓存
 */
public class SqlResourcePreloadPlugin implements IPlugin {

	private static final String SQL_SUFFIX = ".sql";

	private List<String> folders;

	public SqlResourcePreloadPlugin(List<String> folders) {
		this.folders = folders;
	}

	@Override
	public boolean start(Object... objects) {
		try {
			for (String folder : folders) {
				// Leading and trailing slashes are stripped, so '/sql/' becomes 'sql'.
				for (String path : ClassUtil.getResourcePaths(folder.replaceAll("^/+|/+$", ""), SQL_SUFFIX)) {
					new ClasspathSqlResource(path).getSqlResource();
					GLog.debug("sql resource loaded: {}", path);
				}
			}
			return true;
		} catch (Exception e) {
			GLog.error("preload sql resource error", e);
			return false;
		}
	}

	@Override
	public boolean stop() {
		ClasspathSqlResource.clear();
		return true;
	}
}
