/*
 * Lazily resolves one process-wide DynamicDatasourceProvider. It prefers a ServiceLoader
 * registration and falls back to the default implementation.
 */
package cn.bravelix.hbatis.ext.ctxds;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Loads the DynamicDatasourceProvider registered in META-INF/services, else the default one.
 */
public class SPIManager {

    /**
     * Volatile, so the double-checked lock below publishes a fully built provider to other
     * threads.
     */
    private static volatile DynamicDatasourceProvider dynamicDatasourceProvider;

    public static DynamicDatasourceProvider getDynamicDatasourceProvider() {
        if (dynamicDatasourceProvider == null) {
            synchronized (SPIManager.class) {
                if (dynamicDatasourceProvider == null) {
                    Iterator<DynamicDatasourceProvider> it = ServiceLoader.load(DynamicDatasourceProvider.class).iterator();
                    // Only the first provider the ServiceLoader yields is used, and once set it is
                    // never reloaded.
                    dynamicDatasourceProvider = it.hasNext() ? it.next() : new DefaultDynamicDatasourceProvider();
                }
            }
        }
        return dynamicDatasourceProvider;
    }
}
