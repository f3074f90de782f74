/*
 * Starts XmapperPlugin against classpath folders. A folder of valid XML mapper files starts and
 * stops with true, a missing folder makes start return false, and a folder of broken XML makes
 * start throw HbatisException.
 */
package cn.bravelix.hbatis.ext.xmapper.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.bravelix.hbatis.exception.HbatisException;

import org.junit.jupiter.api.Test;

class XmapperPluginTest {

	@Test
	void loadsTheXmlFilesOfAFolder() {
		XmapperPlugin plugin = new XmapperPlugin("xmapper/user");
		assertTrue(plugin.start());
		assertTrue(plugin.stop());
	}

	@Test
	void missingFolderAndBrokenXml() {
		assertFalse(new XmapperPlugin("xmapper/none").start());
		assertThrows(HbatisException.class, () -> new XmapperPlugin("xmapper/bad").start());
	}
}
