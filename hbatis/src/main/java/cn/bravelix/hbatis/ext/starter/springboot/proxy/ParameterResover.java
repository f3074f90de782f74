/*
 * Resolves one call's arguments eagerly in the constructor into a page number, a page size and a
 * single parameter map, which the getters then return. Parameter annotations are read from the
 * Method on every construction, and destory clears every field, so getters called after it return
 * null.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy;

import cn.bravelix.hbatis.ext.starter.springboot.annotation.PageNumber;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.PageSize;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.Param;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.ParamBean;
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
	private Integer pageNumber = 0;
	private Integer pageSize = 0;
	private Map<String, Object> parameters;
	
	public ParameterResover(Method method, Object[] args) {
		this.method = method;
		this.args = args;
		resove();
	}
	
	/**
	 * Only drops references; after this, each getter returns null and nothing re-runs the
	 * resolution.
	 */
	public void destory(){
		method = null;
		args = null;
		pageNumber = null;
		pageSize = null;
		parameters = null;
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
		
		Annotation[][] atss = method.getParameterAnnotations();
		for(int i=0; i < atss.length; i++){
			Annotation[] ats = atss[i];
			// Only the first annotation on each parameter is tested, so a Param placed after
			// another annotation on the same parameter is ignored.
			if(ats != null && ats.length > 0) {
				if(ats[0].annotationType() == PageNumber.class){
					pageNumber = (Integer)this.args[i];
				}
				if(ats[0].annotationType() == PageSize.class){
					pageSize = (Integer)this.args[i];
				}
				if(ats[0].annotationType() == Param.class){
					paramList.add(Pair.apply(ats[0], this.args[i]));
				}
				if(ats[0].annotationType() == ParamBean.class){
					beanList.add(this.args[i]);
				}
			}
			// Map arguments are merged whether or not they are annotated.
			if(this.args[i] != null && Map.class.isAssignableFrom(this.args[i].getClass())  ) {
				mapList.add((Map<String, Object>) this.args[i]);
			}
		}
		
		// Later sources overwrite earlier keys: Param values first, then Map entries, then bean
		// properties.
		Map<String, Object> ps = new HashMap<>();
		paramList.forEach(p->{
			Param param = (Param) p.getObject(0);
			ps.put(param.value(), p.getObject(1));
		});
		mapList.forEach(map->{
			map.entrySet().forEach(entry->{
				ps.put(entry.getKey(), entry.getValue());
			});
		});
		beanList.forEach(bean->{
			ps.putAll(BeanUtil.bean2map(bean));
		});
		
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.parameters = ps;
	}
}
