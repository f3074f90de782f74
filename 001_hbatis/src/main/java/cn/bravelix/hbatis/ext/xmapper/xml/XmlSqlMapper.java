package cn.bravelix.hbatis.ext.xmapper.xml;

import cn.bravelix.hbatis.exception.HbatisException;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 读取classpath目录下的xml文件, 按文件路径保存解析结果
 */
public class XmlSqlMapper {

	private static final XmlSqlMapper ME = new XmlSqlMapper();

	private final Map<String, Document> documents = new ConcurrentHashMap<>();

	public static XmlSqlMapper get() {
		return ME;
	}

	/**
	 * 加载目录下的全部xml文件, 目录不存在时返回false
	 */
	public boolean load(String folder) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader.getResource(folder);
		if (url == null) {
			return false;
		}
		try {
			for (String name : listXmlFiles(url, folder)) {
				String path = folder + "/" + name;
				try (InputStream in = loader.getResourceAsStream(path)) {
					documents.put(path, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
				}
			}
		} catch (Exception e) {
			throw new HbatisException("load xmapper folder error:" + folder, e);
		}
		return true;
	}

	private List<String> listXmlFiles(URL url, String folder) throws Exception {
		List<String> names = new ArrayList<>();
		if ("jar".equals(url.getProtocol())) {
			// jar由URL缓存共享, 不关闭
			JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.startsWith(folder + "/") && name.endsWith(".xml") && name.indexOf('/', folder.length() + 1) < 0) {
					names.add(name.substring(folder.length() + 1));
				}
			}
			return names;
		}
		File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files != null) {
			for (File f : files) {
				names.add(f.getName());
			}
		}
		return names;
	}

	public void clear() {
		documents.clear();
	}
}
