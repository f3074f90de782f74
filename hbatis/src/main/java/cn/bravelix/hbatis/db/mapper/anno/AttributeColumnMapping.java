package cn.bravelix.hbatis.db.mapper.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 属性-字段映射
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AttributeColumnMapping {
	/**
	 * 映射策略类名, 实现AcmStrategy
	 */
	String acmStrategy() default "";

	/**
	 * 字段名与属性名相同
	 */
	boolean useAttribute() default false;

	/**
	 * attribute:column 对
	 */
	String[] value() default {};

	/**
	 * classpath 下的映射文件(properties, attribute=column)
	 */
	String mappingFile() default "";
}
