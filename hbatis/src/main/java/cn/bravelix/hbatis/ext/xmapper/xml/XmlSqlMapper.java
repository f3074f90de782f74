/*
 * Holds parsed XML documents in one shared instance, keyed by classpath resource path. load checks
 * that the folder resolves on the context class loader. It then lists every .xml path under the
 * folder through ClassUtil, parses each one and stores it in the concurrent map; clear empties the
 * map.
 */
package cn.bravelix.hbatis.ext.xmapper.xml;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.kit.ClassUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
			for (String path : ClassUtil.getResourcePaths(folder, ".xml")) {
				try (InputStream in = loader.getResourceAsStream(path)) {
					// A path that is loaded again replaces its earlier document.
					documents.put(path, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
				}
			}
		} catch (Exception e) {
			// Documents parsed before the failure stay in the map.
			throw new HbatisException("load xmapper folder error:" + folder, e);
		}
		return true;
	}

	public void clear() {
		documents.clear();
	}
}
