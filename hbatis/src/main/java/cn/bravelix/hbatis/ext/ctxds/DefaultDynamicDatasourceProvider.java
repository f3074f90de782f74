/*
 * Implementation whose getDatasource returns an empty string on every call, with no state or
 * configuration.
 */
package cn.bravelix.hbatis.ext.ctxds;

public class DefaultDynamicDatasourceProvider implements DynamicDatasourceProvider {

    public DefaultDynamicDatasourceProvider() {
    }

    @Override
    public String getDatasource() {
        return "";
    }
}
