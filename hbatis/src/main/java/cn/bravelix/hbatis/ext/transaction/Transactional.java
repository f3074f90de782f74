/*
 * Runtime method annotation giving the datasource name, JDBC isolation level and
 * dynamic-datasource flag for a transactional call.
 */
package cn.bravelix.hbatis.ext.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Transactional {
    String datasource() default "";

    // -1 matches no JDBC level, so the interface's default isolation applies.
    int transactionIsolation() default -1;

    boolean dynamic() default false;
}
