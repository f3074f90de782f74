/*
 * Runtime-retained marker for method parameters with no members, so reflection can only tell
 * whether a parameter carries it.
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
@Target(ElementType.PARAMETER)
public @interface ParamBean {

}
