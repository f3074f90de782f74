package cn.bravelix.hbatis.ext.starter.pool;

import java.util.Map;

import javax.sql.DataSource;

/**
 * 数据源创建类接口声明
 * 
 *
 * @param <T>
 */
public interface DataSourceCreator<T extends DataSource> {

    /**
     * 根据配置创建一个数据源
     */
    T create(Map<String, Object> dsMap);
}
