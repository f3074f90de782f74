/*
 * Reflection helper that turns a bean into a map of its readable JavaBean properties.
 */
package cn.bravelix.hbatis.kit;

import cn.bravelix.hbatis.exception.HbatisException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * bean工具
 */
public final class BeanUtil {

	private BeanUtil() {
	}

	/**
	 * 可读属性 -> 值
	 */
	public static Map<String, Object> bean2map(Object bean) {
		Map<String, Object> map = new HashMap<String, Object>();
		// A null bean yields an empty, mutable map.
		if (bean == null) {
			return map;
		}
		try {
			// Introspection stops at Object.class, so getClass gives no "class" entry.
			BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				Method getter = pd.getReadMethod();
				if (getter != null) {
					map.put(pd.getName(), getter.invoke(bean));
				}
			}
		} catch (Exception e) {
			// Introspection errors and getters that throw are rethrown as HbatisException.
			throw new HbatisException("illegal argument or Access:", e);
		}
		return map;
	}
}
