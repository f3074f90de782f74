/*
 * A plain string-to-object HashMap; it adds no members, checks or typing.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

import java.util.HashMap;

public class DatasourcePoolProperties extends HashMap<String, Object> {
}
