/*
 * Runtime annotation placed on a type. It names a default datasource and says whether the
 * datasource is chosen per call instead of from the configuration.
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
@Target(ElementType.TYPE)
public @interface Command {

    /**
     * 数据源
     */
    String datasource() default "";

    /**
     * 是否使用动态数据源
     */
    boolean dynamic() default false;
}
