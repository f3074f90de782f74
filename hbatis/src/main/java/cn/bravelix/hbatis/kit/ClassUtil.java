/*
 * Scans the classpath through the context class loader. getResourcePaths walks each URL found for
 * a folder, recursing through directories or filtering jar entries, and collects matching paths in
 * sorted order. getClassNames turns the .class paths it finds into dotted names, and isClassExist
 * probes a name.
 */
package cn.bravelix.hbatis.kit;

import cn.bravelix.hbatis.log.GLog;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 类工具
 */
public final class ClassUtil {

	private ClassUtil() {
	}

	public static boolean isClassExist(String className) {
		try {
			// Passing false means static initializers do not run; any Throwable, linkage errors
			// included, counts as absent.
			Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * 扫描包(含子包)下的类名, 目录及jar中的类均可
	 */
	public static Set<String> getClassNames(String packageName) {
		Set<String> names = new HashSet<String>();
		try {
			for (String path : getResourcePaths(packageName.replace('.', '/'), ".class")) {
				// Example: cn/a/B.class becomes cn.a.B, and cn/a/B$C.class becomes cn.a.B$C.
				names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
			}
		} catch (Exception e) {
			// An error from the scan is logged and an empty set is returned instead of an
			// exception.
			GLog.error("scan package error:" + packageName, e);
		}
		return names;
	}

	/**
	 * classpath目录(含子目录, 目录或jar中均可)下以suffix结尾的资源路径, 如 sql/user/find.sql
	 */
	public static Set<String> getResourcePaths(String folder, String suffix) throws IOException, URISyntaxException {
		// TreeSet keeps paths sorted and merges the duplicates that appear when several classpath
		// roots hold the same folder.
		Set<String> paths = new TreeSet<String>();
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(folder);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			// URLs with protocols other than file and jar are skipped.
			if ("file".equals(url.getProtocol())) {
				scanDir(new File(url.toURI()), folder, suffix, paths);
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				// 不使用缓存的JarFile, 关闭时不影响类加载器
				conn.setUseCaches(false);
				try (JarFile jar = conn.getJarFile()) {
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						// Jar entry names are relative with no leading slash, the same form that
						// scanDir builds.
						if (name.startsWith(folder + "/") && name.endsWith(suffix)) {
							paths.add(name);
						}
					}
				}
			}
		}
		return paths;
	}

	private static void scanDir(File dir, String folder, String suffix, Set<String> paths) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scanDir(f, folder + "/" + f.getName(), suffix, paths);
			} else if (f.getName().endsWith(suffix)) {
				paths.add(folder + "/" + f.getName());
			}
		}
	}
}
