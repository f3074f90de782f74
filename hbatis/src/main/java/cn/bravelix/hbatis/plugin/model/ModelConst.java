/*
 * Single shared holder for a global AcmStrategy; the field is volatile so every thread sees the
 * latest value set.
 */
package cn.bravelix.hbatis.plugin.model;

import cn.bravelix.hbatis.db.mapper.acm.AcmStrategy;

/**
 * 全局映射策略, null 时各模型使用自己的策略
 */
public enum ModelConst {
	ME;

	private volatile AcmStrategy acmStrategy;

	public AcmStrategy getAcmStrategy() {
		return acmStrategy;
	}

	public void setAcmStrategy(AcmStrategy acmStrategy) {
		this.acmStrategy = acmStrategy;
	}
}
