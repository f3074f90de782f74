package cn.bravelix.hbatis.db.mapper.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;

/**
 * 版本标识字段(乐观锁)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Version {
	/**
	 * 可作为版本号的字段类型
	 */
	List<Class<?>> versionClassList = Arrays.asList(Long.class, long.class, Integer.class, int.class);
}
