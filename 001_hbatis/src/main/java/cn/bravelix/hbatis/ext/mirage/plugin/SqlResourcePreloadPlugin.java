package cn.bravelix.hbatis.ext.mirage.plugin;

import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
				for (String path : findSqlFiles(folder.replaceAll("^/+|/+$", ""))) {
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

	private static Set<String> findSqlFiles(String folder) throws Exception {
		Set<String> paths = new TreeSet<String>();
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(folder);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				scanDir(new File(url.toURI()), folder, paths);
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				// 不使用缓存的JarFile, 关闭时不影响类加载器
				conn.setUseCaches(false);
				try (JarFile jar = conn.getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(folder + "/") && name.endsWith(SQL_SUFFIX)) {
							paths.add(name);
						}
					}
				}
			}
		}
		return paths;
	}

	private static void scanDir(File dir, String folder, Set<String> paths) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scanDir(f, folder + "/" + f.getName(), paths);
			} else if (f.getName().endsWith(SQL_SUFFIX)) {
				paths.add(folder + "/" + f.getName());
			}
		}
	}
}
