package cn.bravelix.hbatis.ext.proxy.command.ctx;

/**
 * Always returns an empty string, naming no particular datasource.
 */
public class DefaultDynamicDatasourceProvider implements DynamicDatasourceProvider {

    public DefaultDynamicDatasourceProvider() {
    }

    @Override
    public String getDatasource() {
        return "";
    }
}
