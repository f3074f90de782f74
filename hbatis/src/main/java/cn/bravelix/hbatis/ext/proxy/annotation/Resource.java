/*
 * Method annotation kept at runtime; CommandInvokeHandler reads its sql, nativeSql, useCache and
 * resourceType to pick and build an invoker. All strings default to empty, useCache to false, and
 * resourceType to QUERY.
 */
package cn.bravelix.hbatis.ext.proxy.annotation;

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

    /**
     * 数据源
     */
    String datasource() default "";

    /**
     * 待执行sql
     */
    String sql() default "";

    /**
     * 原生sql
     */
    String nativeSql() default "";

    /**
     * 是否使用缓存
     */
    boolean useCache() default false;

    /**
     * 资源类型
     */
    ResourceType resourceType() default ResourceType.QUERY;
}
