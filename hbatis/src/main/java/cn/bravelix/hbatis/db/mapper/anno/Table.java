/*
 * Table name and description for a model class. Both default to empty, and @Inherited passes them
 * on to subclasses.
 */
package cn.bravelix.hbatis.db.mapper.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表名及表描述
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String value() default "";

	String desc() default "";
}
