/*
 * Reads once, and caches per interface and method, the reflective facts a proxied command method
 * needs: the interface's Command annotation, the method's Resource annotation with its required
 * non-blank sql, the declared return type and its first type argument, the parameter annotations
 * and the configured datasource. Callers get instances through the static get, which builds an
 * entry only on a cache miss, and the constructor runs every read step in a fixed order. For each
 * call, resove turns the argument array into one parameter map plus page number, page size and
 * datasource, returned together as a Tuple.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.Command;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.Datasource;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.PageNumber;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.PageSize;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.Param;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.ParamBean;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.Resource;
import cn.bravelix.hbatis.kit.BeanUtil;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.Tuple;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

@SuppressWarnings("deprecation")
class MethodMetadata {

	/**
	 * Shared by all instances and threads; keys are the interface name, a dot and
	 * Method.toString(), so one inherited method reached through two interfaces gets two entries,
	 * each holding that interface's Command annotation.
	 */
	private static final Map<String, MethodMetadata> cachedMethod = new ConcurrentHashMap<>();

	private Class<?> commandInterface;
	private Command commandAnnotation;
	private Method method;
	private Class<?> truelyReturnType;
	private Annotation[][] parameterAnnotations;
	private Resource resource;
	private String truelyDatasource;
	private Class<?> returnType;

	public static MethodMetadata get(Class<?> commandInterface, Method method) {
		String key = commandInterface.getName() + "." + method.toString();
		MethodMetadata methodMetadata = get(key);
		// A hit returns without locking; a miss goes through setAndGet, which checks the cache
		// again under the lock.
		if (methodMetadata == null) {
			methodMetadata = setAndGet(key, commandInterface, method);
		}
		return methodMetadata;
	}

	private static MethodMetadata get(String key) {
		return cachedMethod.get(key);
	}

	// re-checks the cache under a per-key lock so each method is parsed only once
	private static MethodMetadata setAndGet(String key, Class<?> commandInterface, Method method) {
		// intern() makes equal key strings resolve to one object, so callers that built the key
		// separately still contend on the same monitor.
		synchronized (key.intern()) {
			MethodMetadata methodMetadata = get(key);
			if (methodMetadata != null) {
				return methodMetadata;
			}
			methodMetadata = new MethodMetadata(commandInterface, method);
			cachedMethod.put(key, methodMetadata);
			return methodMetadata;
		}
	}

	public MethodMetadata(Class<?> commandInterface, Method method) {
		this.commandInterface = commandInterface;
		this.method = method;
		readMetadata();
	}

	/**
	 * Order matters: readTruelyDatasource reads commandAnnotation and resource, so both must be
	 * set before it runs.
	 */
	private void readMetadata() {
		this.commandAnnotation = readCommandAnnotation();
		this.returnType = readReturnType();
		this.truelyReturnType = readTruelyReturnType();
		this.parameterAnnotations = readParameterAnnotations();
		this.resource = readAndCheckResource();
		this.truelyDatasource = readTruelyDatasource();
	}

	private Class<?> readReturnType() {
		return method.getReturnType();
	}

	private Command readCommandAnnotation() {
		return commandInterface.getAnnotation(Command.class);
	}

	private Annotation[][] readParameterAnnotations() {
		return method.getParameterAnnotations();
	}

	/**
	 * Throws HbatisException when the method has no Resource annotation or its sql is blank; the
	 * exception leaves the constructor, so setAndGet stores nothing and the next call tries again.
	 */
	private Resource readAndCheckResource() {
		Resource resource = method.getAnnotation(Resource.class);
		if (resource == null) {
			throw new HbatisException("sql resource is empty");
		}
		String sqlResource = resource.sql();
		if (sqlResource == null || "".equals(sqlResource.trim())) {
			throw new HbatisException("sql resource is empty");
		}
		return resource;
	}
	
	/**
	 * Called on each invocation with the proxy's argument array, indexed in step with
	 * parameterAnnotations. A parameter may carry several annotations and each one is tested. Page
	 * number and size stay 0 when no parameter carries PageNumber or PageSize.
	 */
	public Tuple resove(Object[] args) {
		Integer pageNumber = 0;
		Integer pageSize = 0;
		List<Pair> paramList = new ArrayList<>();
		List<Map<String, Object>> mapList = new ArrayList<>();
		List<Object> beanList = new ArrayList<>();
		List<String> datasourceList = new ArrayList<>();

		for (int i = 0; i < parameterAnnotations.length; i++) {
			Annotation[] ats = parameterAnnotations[i];
			for (Annotation at : ats) {
				if (at.annotationType() == PageNumber.class) {
					// A null argument sets pageNumber to null; a non-Integer argument throws
					// ClassCastException.
					pageNumber = (Integer) args[i];
				}
				if (at.annotationType() == PageSize.class) {
					pageSize = (Integer) args[i];
				}
				if (at.annotationType() == Param.class) {
					paramList.add(Pair.apply(at, args[i]));
				}
				if (at.annotationType() == ParamBean.class) {
					beanList.add(args[i]);
				}
				
				if(at.annotationType() == Datasource.class) {
					Object dsObject = args[i];
					// A null Datasource argument is skipped, so the configured datasource applies;
					// a non-null value must be exactly of class String.
					if(dsObject != null) {
						if(dsObject.getClass() != String.class) {
							throw new HbatisException("数据源类型错误");
						}
						datasourceList.add(dsObject.toString());
					}
				}
			}
			// A Map argument is merged whether or not it carries an annotation.
			if (args[i] != null && Map.class.isAssignableFrom(args[i].getClass())) {
				mapList.add((Map<String, Object>) args[i]);
			}
		}
		
		// More than one non-null Datasource argument is rejected.
		if(datasourceList.size() > 1) {
			throw new HbatisException("不能配置多个数据源");
		}
		
		String datasource = null;
		if(!datasourceList.isEmpty()) {
			datasource = datasourceList.get(0);
		}
		
		if(datasource == null) {
			datasource = truelyDatasource;
		}
		
		// Merge order sets precedence: Param values, then Map entries, then bean properties, each
		// overwriting earlier keys; e.g. @Param("id") 1 with a Map {id=2} yields id=2.
		Map<String, Object> ps = new HashMap<>();
		paramList.forEach(p -> {
			Param param = (Param) p.getObject(0);
			ps.put(param.value(), p.getObject(1));
		});
		mapList.forEach(map -> {
			map.entrySet().forEach(entry -> {
				ps.put(entry.getKey(), entry.getValue());
			});
		});
		beanList.forEach(bean -> {
			ps.putAll(BeanUtil.bean2map(bean));
		});
		
		return Tuple.apply(ps, pageNumber, pageSize, datasource);
	}
	
	/**
	 * The method's Resource datasource wins over the interface's Command datasource; e.g. Command
	 * "main" with Resource "" gives "main", Resource "report" gives "report", and both blank give
	 * null.
	 */
	private String readTruelyDatasource() {
		String datasourcePre = commandAnnotation.datasource().trim();
		final String globalDatasource = StringUtils.isEmpty(datasourcePre) ? null : datasourcePre;
		String truelyDatasource = globalDatasource;

		String datasource = resource.datasource().trim();
		if (datasource != null && !"".equals(datasource)) {
			truelyDatasource = datasource;
		}
		return truelyDatasource;
	}
	
	/**
	 * Takes the first type argument of a parameterized return type, e.g. List<User> gives User and
	 * List<Map<String, Object>> gives Map. Raw and non-generic return types, wildcards and type
	 * variables give Object.class.
	 */
	private Class<?> readTruelyReturnType() {
		Type genericReturnType = method.getGenericReturnType();
		if(genericReturnType instanceof ParameterizedType) {
			Type[] actualTypeArguments = ((ParameterizedType) genericReturnType).getActualTypeArguments();
			Type argument = actualTypeArguments[0] instanceof ParameterizedType ? ((ParameterizedType) actualTypeArguments[0]).getRawType() : actualTypeArguments[0];
			return argument instanceof Class ? (Class<?>) argument : Object.class;
		}
		return Object.class;
	}

	public Class<?> getTruelyReturnType() {
		return truelyReturnType;
	}

	public Resource getResource() {
		return resource;
	}

	public Class<?> getCommandInterface() {
		return commandInterface;
	}

	public Command getCommandAnnotation() {
		return commandAnnotation;
	}

	public Method getMethod() {
		return method;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

}
