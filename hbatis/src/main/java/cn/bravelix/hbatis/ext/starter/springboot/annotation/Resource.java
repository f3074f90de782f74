/*
 * Method annotation kept at runtime that requires an SQL string and optionally names a datasource
 * (empty by default) and a resource type (QUERY unless set).
 */
package cn.bravelix.hbatis.ext.starter.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Resource {

	public String datasource() default "";

	String sql();

	ResourceType resourceType() default ResourceType.QUERY;

}
