/*
 * Builds a pooled DataSource from a configuration map in two steps. create reads the core keys
 * with defaults and hands them to the subclass's createBaseDataSource, then passes any "config"
 * map to setExtendConfig. For each entry, a setter is found by name through reflection, searching
 * up the class hierarchy. The text value is converted to the setter's parameter type and the
 * setter is invoked. A failing entry is logged and the rest still run.
 */
package cn.bravelix.hbatis.ext.starter.pool;

import cn.bravelix.hbatis.db.dialect.DbType;
import cn.bravelix.hbatis.log.GLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.sql.DataSource;

/**
 * 抽象的数据源创建类
 * 
 *
 * @param <T>
 */
public abstract class AbstractDataSourceCreator<T extends DataSource> implements DataSourceCreator<T> {

    /**
     * 根据配置创建一个数据源
     */
    @Override
    public T create(Map<String, Object> dsMap) {

        // Only dbtype falls back to a real value (MySQL's). Other missing keys become empty
        // strings, never null, and pooltype is not read here.
        String dbType = Optional.ofNullable(dsMap.get("dbtype")).orElse(DbType.MYSQL.getValue()).toString();
        String driverClassName = Optional.ofNullable(dsMap.get("driver")).orElse("").toString();
        String url = Optional.ofNullable(dsMap.get("url")).orElse("").toString();
        String username = Optional.ofNullable(dsMap.get("username")).orElse("").toString();
        String password = Optional.ofNullable(dsMap.get("password")).orElse("").toString();
        T ds = createBaseDataSource(driverClassName, url, username, password, dbType);

        @SuppressWarnings("unchecked")
        Map<String, Object> extConfig = (Map<String, Object>) dsMap.get("config");
        if (extConfig != null && !extConfig.isEmpty()) {
            setExtendConfig(ds, extConfig);
        }
        return ds;
    }

    protected void setExtendConfig(T cds, Map<String, Object> extConfig) {
        Set<Map.Entry<String, Object>> entrySets = extConfig.entrySet();
        for (Map.Entry<String, Object> entry : entrySets) {
            String attr = entry.getKey();
            // Every value is passed on as text. An entry without a value is skipped.
            if (entry.getValue() == null) {
                continue;
            }
            String value = entry.getValue().toString();
            this.setExtendConfigValue(cds, attr, value);
        }
    }

    private Method getClassSetMethodInner(Class<?> t, String attr, Class<?> parameterType) {
        // "maxActive" gives "setMaxActive". getDeclaredMethod sees only setters declared on t
        // itself, public or not, which is why the caller walks up the hierarchy and setAccessible
        // is needed later. A miss yields null instead of throwing.
        String methodName = "set" + attr.substring(0, 1).toUpperCase() + attr.substring(1);
        try {
            return t.getDeclaredMethod(methodName, parameterType);
        } catch (Exception e) {
        }
        return null;
    }

    private Method getClassSetMethod(Class<?> t, String attr) {
        // Types are tried in this order and the first declared match wins, so setX(int) is chosen
        // over setX(String).
        Class<?>[] parameterTypes = new Class<?>[] { int.class, long.class, boolean.class, short.class, String.class,
                Integer.class, Long.class, Boolean.class, Short.class };

        for (Class<?> parameterType : parameterTypes) {
            Method m = this.getClassSetMethodInner(t, attr, parameterType);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private Method getDataSourceSetMethod(Class<?> t, String attr) {
        Class<?> tmpClass = t;

        Method m = this.getClassSetMethod(tmpClass, attr);
        // Object is searched last, then the loop stops, leaving m null when no class in the chain
        // declares the setter.
        while (m == null) {
            tmpClass = tmpClass.getSuperclass();
            m = this.getClassSetMethod(tmpClass, attr);
            if ("java.lang.object".equals(tmpClass.getName().toLowerCase())) {
                break;
            }
        }
        if (m != null) {
            GLog.debug("在类:{}中找到属性:{}", tmpClass.getName(), attr);
        }
        return m;
    }

    protected void setExtendConfigValue(Object t, String attr, String value) {
        try {
            Method m = this.getDataSourceSetMethod(t.getClass(), attr);
            if (m == null) {
                GLog.error("没有找到配置项:{}", attr);
                return;
            }
            m.setAccessible(true);
            Class<?> type = m.getParameterTypes()[0];

            // For a boolean setter, "true" in any case gives true and any other text gives false.
            // For an int setter, "30" gives 30, while "abc" throws NumberFormatException, which
            // the catch below logs so only this entry is skipped.
            Object targetValue = value;
            if (type == Boolean.class || type == boolean.class) {
                targetValue = Boolean.valueOf(value);
            }

            if (type == Integer.class || type == int.class) {
                targetValue = Integer.valueOf(value);
            }

            if (type == Long.class || type == long.class) {
                targetValue = Long.valueOf(value);
            }

            if (type == Short.class || type == short.class) {
                targetValue = Short.valueOf(value);
            }
            m.invoke(t, targetValue);
        } catch (Exception e) {
            GLog.error("setValue error", e);
        }
    }

    /**
     * Receives the defaulted core values and returns the bare pool; create applies extended
     * settings afterwards.
     */
    abstract T createBaseDataSource(String driverClassName, String url, String username, String password,
            String dbType);
}
