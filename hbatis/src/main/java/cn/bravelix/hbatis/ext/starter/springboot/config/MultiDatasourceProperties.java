/*
 * A HashMap from string keys to SingleDatasourceProperties, with no added members.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

import java.util.HashMap;

public class MultiDatasourceProperties extends HashMap<String, SingleDatasourceProperties> {
}
