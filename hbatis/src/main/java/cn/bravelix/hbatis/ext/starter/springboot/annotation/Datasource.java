/*
 * Runtime-retained marker for method parameters that carries no values, so reflection can read
 * only whether a parameter bears it.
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
public @interface Datasource {

}
