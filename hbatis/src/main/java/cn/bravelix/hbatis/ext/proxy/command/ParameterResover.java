/*
 * Turns the arguments of a reflected method call into paging values and a map of named parameters,
 * doing all the work once in the constructor. Each argument is sorted by its first annotation:
 * PageNumber and PageSize set the paging values, while Param and ParamBean arguments feed the map,
 * along with any Map argument. The getters then return the stored results, and destory nulls every
 * field, so they return null afterwards.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import cn.bravelix.hbatis.ext.proxy.annotation.PageNumber;
import cn.bravelix.hbatis.ext.proxy.annotation.PageSize;
import cn.bravelix.hbatis.ext.proxy.annotation.Param;
import cn.bravelix.hbatis.ext.proxy.annotation.ParamBean;
import cn.bravelix.hbatis.kit.BeanUtil;
import cn.bravelix.hbatis.kit.Pair;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterResover {

    private Method method;
    private Object[] args;

    /**
     * Stays 0 when no argument carries the matching annotation.
     */
    private Integer pageNumber = 0;
    private Integer pageSize = 0;

    private Map<String, Object> parameters;

    public ParameterResover(Method method, Object[] args) {
        this.method = method;
        this.args = args;

        resove();
    }

    public void destory() {
        this.method = null;
        this.args = null;

        this.pageNumber = null;
        this.pageSize = null;

        this.parameters = null;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    private void resove() {
        Integer pageNumber = 0;
        Integer pageSize = 0;
        List<Pair> paramList = new ArrayList<>();
        List<Map<String, Object>> mapList = new ArrayList<>();
        List<Object> beanList = new ArrayList<>();

        // only the first annotation of each parameter is considered
        Annotation[][] atss = method.getParameterAnnotations();
        for (int i = 0; i < atss.length; i++) {
            Annotation[] ats = atss[i];
            if (ats != null && ats.length > 0) {
                if (ats[0].annotationType() == PageNumber.class) {
                    // The annotated argument is cast to Integer, so any other type throws
                    // ClassCastException, and a null argument leaves the page number null.
                    pageNumber = (Integer) args[i];
                }
                if (ats[0].annotationType() == PageSize.class) {
                    pageSize = (Integer) args[i];
                }
                if (ats[0].annotationType() == Param.class) {
                    paramList.add(Pair.apply(ats[0], args[i]));
                }
                if (ats[0].annotationType() == ParamBean.class) {
                    beanList.add(args[i]);
                }
            }

            // This check runs whatever the annotation is, so a Map marked Param is stored under
            // its name and also merged entry by entry.
            if (args[i] != null && Map.class.isAssignableFrom(args[i].getClass())) {
                mapList.add((Map<String, Object>) args[i]);
            }
        }

        // later sources override earlier ones: @Param values, then maps, then beans
        Map<String, Object> ps = new HashMap<>();
        paramList.forEach(p -> {
            Param param = (Param) p.getObject(0);
            // If two Param annotations share a name, the later argument's value is kept.
            ps.put(param.value(), p.getObject(1));
        });
        mapList.forEach(map -> {
            map.entrySet().forEach(entry -> ps.put(entry.getKey(), entry.getValue()));
        });
        beanList.forEach(bean -> {
            // With Param("id") set to 1 and a bean whose id is 2, the map ends with id 2.
            ps.putAll(BeanUtil.bean2map(bean));
        });

        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.parameters = ps;
    }

}
