/*
 * Lazily finds and caches one provider for each of three service interfaces through Java's
 * ServiceLoader. A getter returns the cached instance at once and only on a miss calls its private
 * loader, which takes that service's own lock, checks again and stores the first provider found.
 * If no provider is registered the field stays null and every later call scans again.
 */
package cn.bravelix.hbatis.ext.common.spi;

import cn.bravelix.hbatis.db.common.HbatisService;
import cn.bravelix.hbatis.ext.mirage.MirageService;
import cn.bravelix.hbatis.ext.xmapper.XmapperService;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.locks.ReentrantLock;

public class HbatisServiceManager {

	/**
	 * Volatile so a thread reading it without the lock sees an instance fully published by another
	 * thread's loader.
	 */
	private static volatile HbatisService hbatisService;
	
	private static volatile MirageService mirageService;
	
	private static volatile XmapperService xmapperService;
	

	private static ReentrantLock hbatisServiceLock = new ReentrantLock();
	private static ReentrantLock mirageServiceLock = new ReentrantLock();
	private static ReentrantLock xmapperServiceLock = new ReentrantLock();
	
	/**
	 * Tests the more specific interfaces first: since T extends HbatisService, the HbatisService
	 * test matches every such class, so checking it first would shadow the other two.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends HbatisService> T use(Class<T> c) {
		boolean isMirageService = MirageService.class.isAssignableFrom(c);
		if(isMirageService)
			return (T)getMirageService();
		boolean isXmapperService = XmapperService.class.isAssignableFrom(c);
		if(isXmapperService)
			return (T)getXmapperService();
		boolean isHbatisService = HbatisService.class.isAssignableFrom(c);
		if(isHbatisService)
			return (T)getHbatisService();
		return null;
	}

// HbatisService	
	public static HbatisService getHbatisService() {
		if (hbatisService != null)
			return hbatisService;
		HbatisServiceManager.loadHbatisService();
		return hbatisService;
	}

	private static void loadHbatisService() {
		try {
			hbatisServiceLock.lock();
			// Checked again under the lock because another thread may have loaded the service
			// between the unlocked check and taking the lock; without this, ServiceLoader could
			// run twice and replace the cached instance.
			if (hbatisService == null) {
				ServiceLoader<HbatisService> sl = ServiceLoader.load(HbatisService.class);
				Iterator<HbatisService> it = sl.iterator();
				hbatisService = it.hasNext() ? it.next() : null;
			}
		} finally {
			hbatisServiceLock.unlock();
		}
	}
	
// MirageService	
	public static MirageService getMirageService() {
		if (mirageService != null)
			return mirageService;
		HbatisServiceManager.loadMirageService();
		return mirageService;
	}

	private static void loadMirageService() {
		try {
			mirageServiceLock.lock();
			if (mirageService == null) {
				ServiceLoader<MirageService> sl = ServiceLoader.load(MirageService.class);
				Iterator<MirageService> it = sl.iterator();
				mirageService = it.hasNext() ? it.next() : null;
			}
		} finally {
			mirageServiceLock.unlock();
		}
	}	
	
// XmapperService	
	public static XmapperService getXmapperService() {
		if (xmapperService != null)
			return xmapperService;
		HbatisServiceManager.loadXmapperService();
		return xmapperService;
	}

	private static void loadXmapperService() {
		try {
			xmapperServiceLock.lock();
			if (xmapperService == null) {
				ServiceLoader<XmapperService> sl = ServiceLoader.load(XmapperService.class);
				Iterator<XmapperService> it = sl.iterator();
				xmapperService = it.hasNext() ? it.next() : null;
			}
		} finally {
			xmapperServiceLock.unlock();
		}
	}		
	
}
