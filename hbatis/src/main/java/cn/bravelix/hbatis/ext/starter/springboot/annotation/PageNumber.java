/*
 * Value-less parameter annotation kept at runtime, so code reading parameter annotations by
 * reflection can detect its presence.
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
public @interface PageNumber {

}
