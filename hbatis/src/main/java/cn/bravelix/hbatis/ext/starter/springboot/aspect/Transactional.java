/*
 * Declares a method annotation, kept at runtime so reflection can read it, that carries an
 * optional datasource name and an integer transaction isolation level.
 */
package cn.bravelix.hbatis.ext.starter.springboot.aspect;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Transactional {
    String datasource() default "";

    int transactionIsolation() default -1;
}
