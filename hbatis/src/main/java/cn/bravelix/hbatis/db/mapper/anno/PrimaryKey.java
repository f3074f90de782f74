/*
 * Names the key attribute. Dialect.primaryKey uses "id" when the annotation is absent, and
 * @Inherited lets subclasses share a parent's key.
 */
package cn.bravelix.hbatis.db.mapper.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键属性名
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PrimaryKey {
	String value() default "id";
}
