/*
 * Maps every model field to a lower-case, underscore-separated column name.
 */
package cn.bravelix.hbatis.db.mapper.acm;

import cn.bravelix.hbatis.plugin.model.ModelFabric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 下划线风格: userName -> user_name
 */
public class UnderlinedAcmStrategy implements AcmStrategy {

	@Override
	public Map<String, String> createAttrMapping(ModelFabric mf) {
		Map<String, String> attrMapping = new HashMap<String, String>();
		for (Field f : mf.getFields()) {
			attrMapping.put(f.getName(), underline(f.getName()));
		}
		return attrMapping;
	}

	public static String underline(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Each upper-case letter becomes "_" plus its lower-case form, except at position 0.
			// "userName" gives "user_name", "Name" gives "name", and "URL" gives "u_r_l".
			if (Character.isUpperCase(c)) {
				if (i > 0) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
