/*
 * Plugin that optionally installs a global AcmStrategy by class name, then scans the configured
 * packages and passes every class name found to ModelCacheManager. stop undoes both steps, but
 * resets the strategy only when this plugin set one.
 */
package cn.bravelix.hbatis.plugin.model;

import cn.bravelix.hbatis.db.mapper.acm.AcmStrategy;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.kit.ClassUtil;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.log.GLog;
import cn.bravelix.hbatis.plugin.IPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 模型预加载: 设置全局映射策略, 扫描包并缓存@Table模型
 */
public class ModelPreloadPlugin implements IPlugin {

	private List<String> scanPackageList;

	private String acmStrategyClass;

	public void setScanPackageList(List<String> scanPackageList) {
		this.scanPackageList = scanPackageList;
	}

	public void setAcmStrategyClass(String acmStrategyClass) {
		this.acmStrategyClass = acmStrategyClass;
	}

	@Override
	public boolean start(Object... objects) {
		// 策略先于扫描设置, 预加载的模型即按全局策略映射
		if (StrKit.isNotBlank(acmStrategyClass)) {
			try {
				// The class must implement AcmStrategy and have an accessible no-argument
				// constructor; otherwise start fails with HbatisException.
				Class<?> clz = Class.forName(acmStrategyClass);
				ModelConst.ME.setAcmStrategy((AcmStrategy) clz.getDeclaredConstructor().newInstance());
			} catch (Exception e) {
				throw new HbatisException("acmStrategy error:" + acmStrategyClass, e);
			}
		}
		if (scanPackageList != null) {
			// The set merges overlapping packages, e.g. cn.a and cn.a.b, so each class name is
			// passed once.
			Set<String> clzSets = new HashSet<String>();
			for (String pkg : scanPackageList) {
				clzSets.addAll(ClassUtil.getClassNames(pkg));
			}
			GLog.debug("ModelPreloadPlugin classes:{}", clzSets.size());
			ModelCacheManager.ME.init(clzSets);
		}
		return true;
	}

	@Override
	public boolean stop() {
		if (StrKit.isNotBlank(acmStrategyClass)) {
			ModelConst.ME.setAcmStrategy(null);
		}
		ModelCacheManager.ME.clear();
		return true;
	}
}
