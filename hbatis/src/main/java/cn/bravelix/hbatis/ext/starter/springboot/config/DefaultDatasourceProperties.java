/*
 * Adds nothing to SingleDatasourceProperties; it only gives that shape a separate type.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class DefaultDatasourceProperties extends SingleDatasourceProperties {
}
