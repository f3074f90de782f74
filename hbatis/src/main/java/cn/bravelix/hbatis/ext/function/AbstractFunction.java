/*
 * Abstract base for IFunction implementations that adds a required ValueTokenHandler setter.
 */
package cn.bravelix.hbatis.ext.function;

import cn.bravelix.hbatis.ext.parse.ValueTokenHandler;

/**
 * 抽象sql函数
 */
public abstract  class AbstractFunction implements IFunction {

	/**
	 * Each concrete subclass must implement this setter.
	 */
	abstract public void setValueTokenHandler(ValueTokenHandler valueTokenHandler);
	
}
