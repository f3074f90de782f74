/*
 * Adds one config field to BaseDatasourceProperties: a DatasourcePoolProperties map that stays
 * null until setConfig is called.
 */
package cn.bravelix.hbatis.ext.starter.springboot.config;

public class SingleDatasourceProperties extends BaseDatasourceProperties {
    /**
     * 连接池配置
     */
    private DatasourcePoolProperties config;

    public DatasourcePoolProperties getConfig() {
        return config;
    }

    public void setConfig(DatasourcePoolProperties config) {
        this.config = config;
    }
}
