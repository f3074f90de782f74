/*
 * Reads, caches and applies the reflective facts a proxied command method needs: the interface's
 * @Command, the method's @Resource, its return and element types, its parameter annotations and
 * its fixed datasource. get builds one instance per interface-and-method key under a per-key lock
 * and keeps it in a static map, so later calls reuse it. For each call, resove turns the arguments
 * into a Tuple of merged parameter map, page number, page size and datasource. Building an
 * instance throws HbatisException when the method has no @Resource, or when both its sql and
 * nativeSql are blank.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.ctxds.DynamicDatasourceProvider;
import cn.bravelix.hbatis.ext.proxy.annotation.Command;
import cn.bravelix.hbatis.ext.proxy.annotation.Datasource;
import cn.bravelix.hbatis.ext.proxy.annotation.PageNumber;
import cn.bravelix.hbatis.ext.proxy.annotation.PageSize;
import cn.bravelix.hbatis.ext.proxy.annotation.Param;
import cn.bravelix.hbatis.ext.proxy.annotation.ParamBean;
import cn.bravelix.hbatis.ext.proxy.annotation.Resource;
import cn.bravelix.hbatis.kit.BeanUtil;
import cn.bravelix.hbatis.kit.Pair;
import cn.bravelix.hbatis.kit.StrKit;
import cn.bravelix.hbatis.kit.Tuple;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

class MethodMetadata{

	private static final Map<String, MethodMetadata> cachedMethod = new ConcurrentHashMap<>();
	
	/**
	 * A hit needs no lock; only a miss goes to setAndGet.
	 */
	public static MethodMetadata get(Class<?> commandInterface, Method method) {
		String key = commandInterface.getName() + "." + method.toString();
		MethodMetadata methodMetadata = MethodMetadata.get(key);
		if(methodMetadata==null) {
			methodMetadata = MethodMetadata.setAndGet(key, commandInterface, method);
		}
		return methodMetadata;
	}

	private static MethodMetadata get(String key) {
		return cachedMethod.get(key);
	}
	
	private static MethodMetadata setAndGet(String key, Class<?> commandInterface, Method method) {
		// The interned key is a single lock object per distinct key string, so concurrent first
		// calls for the same method wait on each other while other methods proceed; the re-check
		// inside stops a second build after the wait.
		synchronized (key.intern()) {
			MethodMetadata methodMetadata = MethodMetadata.get(key);
			if(methodMetadata!=null) {
				return methodMetadata;
			}
			methodMetadata = new MethodMetadata(commandInterface, method);
			cachedMethod.put(key, methodMetadata);
			return methodMetadata;
		}
	}

	private boolean useCache = false;
	private boolean nativeSql = false;
	
	public MethodMetadata(Class<?> commandInterface, Method method) {
		this.commandInterface = commandInterface;
		this.method = method;
		this.readMetadata();
	}
	
	/**
	 * Order matters: readTruelyDatasource reads both commandAnnotation and resource, so they must
	 * be set first, and readAndCheckResource throws before any flag is set.
	 */
	private void readMetadata() {
		this.commandAnnotation = this.readCommandAnnotation();
		this.returnType = this.readReturnType();
		this.truelyReturnType = this.readTruelyReturnType();
		this.parameterAnnotations = this.readParameterAnnotations();
		this.resource = this.readAndCheckResource();
		this.truelyDatasource = this.readTruelyDatasource();
		this.useCache = this.resource.useCache();
		// True only when the trimmed nativeSql is non-empty; whitespace-only text counts as
		// absent.
		this.nativeSql = this.resource.nativeSql()!=null && !"".equals(this.resource.nativeSql().trim());
	}
	

	private Class<?> commandInterface;
	private Command commandAnnotation;
	private Method method;
	private Class<?> returnType;
	private Class<?> truelyReturnType;
	private Annotation[][] parameterAnnotations;
	private Resource resource;
	private String truelyDatasource;
	
	private Class<?> readReturnType(){
		return method.getReturnType();
	}
	
	private Command readCommandAnnotation() {
		return commandInterface.getAnnotation(Command.class);
	}
	
	private Annotation[][] readParameterAnnotations(){
		return method.getParameterAnnotations();
	}

	private Resource readAndCheckResource() {
		Resource resource = method.getAnnotation(Resource.class);
		if(resource==null) {
			throw new HbatisException("sql resource is empty");
		}
		
		String sqlResource = resource.sql();
		String nativeSql = resource.nativeSql();
		boolean isSqlResourceNull = sqlResource==null || "".equals(sqlResource.trim());
		boolean isNativeSqlNull = nativeSql==null || "".equals(nativeSql.trim());
		
		if(isSqlResourceNull && isNativeSqlNull) {
			throw new HbatisException("SQL资源和本地SQL不能都为空");
		}
		
		return resource;
	}
	
	/**
	 * Each args[i] lines up with parameterAnnotations[i], so a method with no parameters never
	 * reads args.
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
				//处理@PageNumber
				if(at.annotationType()==PageNumber.class) {
					// A non-Integer argument throws ClassCastException; a null one leaves
					// pageNumber null, which the fallback below treats like 0.
					pageNumber = (Integer) args[i];
				}
				
				//处理@PageSize
				if(at.annotationType()==PageSize.class) {
					pageSize = (Integer) args[i];
				}
				//处理@Param
				if(at.annotationType()==Param.class) {
					paramList.add(Pair.apply(at, args[i]));
				}
				
				//处理@ParamBean
				if(at.annotationType()==ParamBean.class) {
					beanList.add(args[i]);
				}

				//处理@Datasource
				if(at.annotationType()==Datasource.class) {
					Object dsObject = args[i];
					if(dsObject!=null) {
						// Only an exact String is accepted; a null argument is skipped, so the
						// annotation datasource still applies.
						if(dsObject.getClass()!=String.class) {
							throw new HbatisException("数据源类型错误");
						}
						datasourceList.add(dsObject.toString());
					}
				}
			}
			
			//处理Map
			if(args[i]!=null && Map.class.isAssignableFrom(args[i].getClass())) {
				mapList.add((Map<String, Object>) args[i]);
			}
		}
		
		//处理数据源
		if(datasourceList.size()>1) {
			throw new HbatisException("不能配置多个数据源");
		}
		String datasource = null;
		if(!datasourceList.isEmpty()) {
			datasource = datasourceList.get(0);
		}
		if(datasource==null) {
			datasource = truelyDatasource;
		}
		
		
		//参数收拢
		Map<String, Object> ps = new HashMap<>();
		paramList.forEach(p -> {
			Param param = (Param) p.getObject(0);
			ps.put(param.value(), p.getObject(1));
		});
		mapList.forEach(map -> {
			map.entrySet().forEach(entry -> {
				ps.put(entry.getKey(), entry.getValue());
			});;
		});

		beanList.forEach(bean -> {
			ps.putAll(BeanUtil.bean2map(bean));
		});
		
		//页码无效时，尝试从收拢后的参数中读取pageNumber/pageSize
		if(pageNumber==null || pageNumber<1) {
			pageNumber = Optional.ofNullable((Integer)ps.get("pageNumber")).orElse(0);
			pageSize = Optional.ofNullable((Integer)ps.get("pageSize")).orElse(0);
		}
		
		//动态数据源
		if(commandAnnotation.dynamic()) {
			String dynamicDatasource = DynamicDatasourceProvider.create().getDatasource();
			datasource = StrKit.isBlank(dynamicDatasource) ? null : dynamicDatasource;
		}

		// Positions: 0 merged params, 1 page number, 2 page size, 3 datasource.
		return Tuple.apply(ps, pageNumber, pageSize, datasource);
	}
	
	private String readTruelyDatasource() {
		String datasourcePre = commandAnnotation.datasource().trim();
		String globalDatasource = StrKit.isEmpty(datasourcePre)?null:datasourcePre;
		String truelyDatasource = globalDatasource;
		
		String datasource = resource.datasource().trim();
		if(datasource!=null && !"".equals(datasource)) {
			truelyDatasource = datasource;
		}
		
		return truelyDatasource;
	}
	
	/**
	 * For List<User> this returns User and for List<Map<String, Object>> Map; a non-generic return
	 * type, a wildcard or a type variable gives Object.
	 */
	private Class<?> readTruelyReturnType(){
		Type genericReturnType = method.getGenericReturnType();
		if(genericReturnType instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)genericReturnType;
			Type[] actualTypeArguments = pt.getActualTypeArguments();
			// Only the first type argument is used, so Map<String, User> gives String.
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
	
	
	public boolean isUseCache() {
		return useCache;
	}

	public boolean isNativeSql() {
		return nativeSql;
	}
}
