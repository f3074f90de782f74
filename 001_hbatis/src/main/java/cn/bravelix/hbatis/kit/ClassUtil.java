package cn.bravelix.hbatis.kit;

import cn.bravelix.hbatis.log.GLog;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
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
		String path = packageName.replace('.', '/');
		try {
			Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					scanDir(new File(URLDecoder.decode(url.getFile(), "UTF-8")), packageName, names);
				} else if ("jar".equals(url.getProtocol())) {
					try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							String name = entries.nextElement().getName();
							if (name.startsWith(path + "/") && name.endsWith(".class")) {
								names.add(name.substring(0, name.length() - 6).replace('/', '.'));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			GLog.error("scan package error:" + packageName, e);
		}
		return names;
	}

	private static void scanDir(File dir, String packageName, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				scanDir(f, packageName + "." + f.getName(), names);
			} else if (f.getName().endsWith(".class")) {
				names.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}
}
