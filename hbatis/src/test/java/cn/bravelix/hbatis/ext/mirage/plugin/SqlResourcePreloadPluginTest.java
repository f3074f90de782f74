/*
 * Checks that SqlResourcePreloadPlugin reads .sql files under a prefix from both a directory and a
 * jar on the context class loader into a cache. The files are reached through a class loader that
 * is only set during start. Afterwards ClasspathSqlResource can read them from the cache alone,
 * with or without a leading slash, until stop clears the cache.
 */
package cn.bravelix.hbatis.ext.mirage.plugin;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.res.ClasspathSqlResource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class SqlResourcePreloadPluginTest {

    @Test
    void preloadsSqlFilesOfDirectoriesAndJarsIntoTheCache(@TempDir Path tmp) throws Exception {
        // A class directory root holding a file one level below the prefix, so subdirectories are
        // scanned too.
        Path dir = tmp.resolve("classes");
        Files.createDirectories(dir.resolve("preload/sub"));
        Files.writeString(dir.resolve("preload/sub/a.sql"), "select a");
        Path jar = tmp.resolve("sql.jar");
        // A jar root holding a file directly under the prefix.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // 与打包工具一样写入目录条目
            out.putNextEntry(new JarEntry("preload/"));
            out.putNextEntry(new JarEntry("preload/b.sql"));
            out.write("select b".getBytes(StandardCharsets.UTF_8));
        }
        // The prefix is written with slashes on both sides, while lookups below use both forms.
        SqlResourcePreloadPlugin plugin = new SqlResourcePreloadPlugin(List.of("/preload/"));
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The plugin finds files through the context class loader, so the loader is set only for
        // start and restored in finally.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL(), jar.toUri().toURL()}, old)) {
            thread.setContextClassLoader(loader);
            assertTrue(plugin.start());
        } finally {
            thread.setContextClassLoader(old);
        }
        // 这两个文件已不在classpath上, 只能从缓存读到
        try {
            // Both a path without a leading slash and one with it read the cached text.
            assertEquals("select a", new ClasspathSqlResource("preload/sub/a.sql").getSqlResource());
            assertEquals("select b", new ClasspathSqlResource("/preload/b.sql").getSqlResource());
        } finally {
            // stop runs even if a lookup fails, so the cache does not outlive the test.
            assertTrue(plugin.stop());
        }
        // Once the cache is cleared, the file cannot be found on the normal class path.
        assertThrows(HbatisException.class, () -> new ClasspathSqlResource("preload/b.sql").getSqlResource());
    }
}
