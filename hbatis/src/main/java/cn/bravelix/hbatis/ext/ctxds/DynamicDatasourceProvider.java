/*
 * Contract for supplying a datasource name; create obtains the instance from SPIManager.
 */
package cn.bravelix.hbatis.ext.ctxds;

/**
 * 动态数据源地址获取
 */
public interface DynamicDatasourceProvider {

    String getDatasource();

    static DynamicDatasourceProvider create(){
        return SPIManager.getDynamicDatasourceProvider();
    }
}
