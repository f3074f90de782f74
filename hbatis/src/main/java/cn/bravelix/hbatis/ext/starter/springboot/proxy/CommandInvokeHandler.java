/*
 * Picks one concrete CommandInvoker for a single annotated method call and runs it. It reads the
 * Resource annotation and the return types from MethodMetadata, and the call's params map, page
 * values and datasource from the tuple. It then tries ten candidate builders in a fixed order and
 * takes the first that returns non-null. UPDATE and EXECUTE are decided by resource type alone.
 * Otherwise the declared return type (List, Page or a single value), and whether the inner type is
 * Record, a known simple type or anything else, chooses among the list, page and single-row
 * invokers. invoke must run before releaseResource.
 */
package cn.bravelix.hbatis.ext.starter.springboot.proxy;

import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.Resource;
import cn.bravelix.hbatis.ext.starter.springboot.annotation.ResourceType;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.BeanListCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.BeanPageCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.BeanQueryOneCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.CommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.ExecuteCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.ObjectListCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.ObjectQueryOneCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.RecordListCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.RecordPageCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.RecordQueryOneCommandInvoker;
import cn.bravelix.hbatis.ext.starter.springboot.proxy.invoker.UpdateCommandInvoker;
import cn.bravelix.hbatis.kit.Tuple;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CommandInvokeHandler implements CommandInvoker {

	/**
	 * Exact-match set of types routed to the Object invokers rather than the Record or bean
	 * invokers: the eight primitive types and their wrappers, plus String, BigInteger, BigDecimal
	 * and java.util.Date. A subclass such as java.sql.Timestamp is not a member, so it falls to
	 * the bean invokers.
	 */
	private static Set<Class<?>> primaryOrMappedWrapTypeOrFrequentType = new HashSet<>(8);

	static {
		primaryOrMappedWrapTypeOrFrequentType.add(Boolean.class);
		primaryOrMappedWrapTypeOrFrequentType.add(java.lang.Boolean.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Byte.class);
		primaryOrMappedWrapTypeOrFrequentType.add(java.lang.Byte.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Character.class);
		primaryOrMappedWrapTypeOrFrequentType.add(java.lang.Character.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Short.class);
		primaryOrMappedWrapTypeOrFrequentType.add(java.lang.Short.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Integer.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Integer.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Long.class);
		primaryOrMappedWrapTypeOrFrequentType.add(java.lang.Long.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Float.class);
		primaryOrMappedWrapTypeOrFrequentType.add(Float.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(Double.class);
		primaryOrMappedWrapTypeOrFrequentType.add(java.lang.Double.TYPE);

		primaryOrMappedWrapTypeOrFrequentType.add(String.class);
		primaryOrMappedWrapTypeOrFrequentType.add(BigInteger.class);
		primaryOrMappedWrapTypeOrFrequentType.add(BigDecimal.class);

		primaryOrMappedWrapTypeOrFrequentType.add(Date.class);
	}

	/**
	 * Source of the Resource annotation and of the declared and inner return types used in every
	 * dispatch decision; nulled by releaseResource.
	 */
	private MethodMetadata metadata;

	// 0: params, 1: page number, 2: page size, 3: datasource
	private Tuple tuple;

	CommandInvokeHandler(MethodMetadata metadata, Tuple tuple) {
		this.metadata = metadata;
		this.tuple = tuple;
	}

	private CommandInvoker maybeUpdateCommandInvoker() {

		// Unchecked cast: slot 0 must hold a Map of String to Object or be null, because any other
		// type fails here with ClassCastException.
		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();
		// Only the annotation's resource type is consulted, so an UPDATE method is handled here
		// whatever its return type.
		boolean isUpdate = resource.resourceType() == ResourceType.UPDATE;
		if (isUpdate) {
			return new UpdateCommandInvoker(truelyDatasource, resource.sql(), params);
		}
		return null;
	}

	private CommandInvoker maybeExecuteCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();
		// An EXECUTE resource takes precedence over every return-type rule because it is tried
		// second in getCommandInvoker.
		boolean isExecute = resource.resourceType() == ResourceType.EXECUTE;
		if (isExecute) {
			return new ExecuteCommandInvoker(truelyDatasource, resource.sql(), params);
		}
		return null;
	}

	private CommandInvoker maybeRecordListCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		// For a method returning List, truelyReturnType is the type tested against Record; for
		// example, List with Record gives a RecordListCommandInvoker.
		Class<?> truelyReturnType = metadata.getTruelyReturnType();
		Class<?> returnType = metadata.getReturnType();
		if (returnType == List.class && isRecordForTruelyReturnType(truelyReturnType)) {
			return new RecordListCommandInvoker(truelyDatasource, resource.sql(), params, truelyReturnType);
		}
		return null;
	}

	private CommandInvoker maybeObjectListCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> truelyReturnType = metadata.getTruelyReturnType();
		Class<?> returnType = metadata.getReturnType();
		// Example: a method returning List whose truelyReturnType is Integer misses the Record
		// check above and lands here.
		if (returnType == List.class && isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)) {
			return new ObjectListCommandInvoker(truelyDatasource, resource.sql(), params, truelyReturnType);
		}
		return null;
	}

	private CommandInvoker maybeBeanListCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> truelyReturnType = metadata.getTruelyReturnType();
		Class<?> returnType = metadata.getReturnType();
		// Catches every remaining List case, such as a truelyReturnType of Map or a user class, so
		// the three list builders together cover all List returns.
		if (returnType == List.class && !isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)
				&& !isRecordForTruelyReturnType(truelyReturnType)) {
			return new BeanListCommandInvoker(truelyDatasource, resource.sql(), params, truelyReturnType);
		}
		return null;
	}

	private CommandInvoker maybeRecordPageCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> truelyReturnType = metadata.getTruelyReturnType();
		Class<?> returnType = metadata.getReturnType();

		// Both page values are unboxed before the return type is checked, so slots 1 and 2 must
		// hold non-null Integers whenever dispatch reaches this builder, even for a method that
		// does not return Page.
		int pageNumber = (Integer) tuple.getObject(1);
		int pageSize = (Integer) tuple.getObject(2);
		if (returnType == Page.class && isRecordForTruelyReturnType(truelyReturnType)) {
			return new RecordPageCommandInvoker(truelyDatasource, resource.sql(), params, pageNumber, pageSize,
					truelyReturnType);
		}
		return null;
	}

	private CommandInvoker maybeBeanPageCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> truelyReturnType = metadata.getTruelyReturnType();
		Class<?> returnType = metadata.getReturnType();

		int pageNumber = (Integer) tuple.getObject(1);
		int pageSize = (Integer) tuple.getObject(2);
		// Any Page whose inner type is not Record, including a simple type such as String, goes to
		// the bean page invoker.
		if (returnType == Page.class && !isRecordForTruelyReturnType(truelyReturnType)) {
			return new BeanPageCommandInvoker(truelyDatasource, resource.sql(), params, pageNumber, pageSize,
					truelyReturnType);
		}
		return null;
	}

	private CommandInvoker maybeObjectQueryOneCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> returnType = metadata.getReturnType();
		// Tested on the declared return type, not the inner one; for example, a method returning
		// int or String reaches this builder once all the List and Page checks have failed.
		if (isPrimaryOrMappedWrapTypeOrFrequentType(returnType)) {
			return new ObjectQueryOneCommandInvoker(truelyDatasource, resource.sql(), params, returnType);
		}
		return null;
	}

	private CommandInvoker maybeRecordQueryOneCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> returnType = metadata.getReturnType();
		// Matches a method declared to return Record itself.
		if (isRecordForTruelyReturnType(returnType)) {
			return new RecordQueryOneCommandInvoker(truelyDatasource, resource.sql(), params, returnType);
		}
		return null;
	}

	private CommandInvoker maybeBeanQueryOneCommandInvoker() {

		Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);

		String truelyDatasource = (String) tuple.getObject(3);
		Resource resource = metadata.getResource();

		Class<?> returnType = metadata.getReturnType();
		// Fallback for any other single-value return type; together with the two checks before it,
		// any remaining return type gets a builder here at the latest.
		if (!isPrimaryOrMappedWrapTypeOrFrequentType(returnType) && !isRecordForTruelyReturnType(returnType)) {
			return new BeanQueryOneCommandInvoker(truelyDatasource, resource.sql(), params, returnType);
		}
		return null;
	}

	/**
	 * Identity comparison, so only Record itself matches and a subclass of it is treated as a
	 * bean.
	 */
	private boolean isRecordForTruelyReturnType(Class<?> truelyReturnType) {
		if (truelyReturnType == Record.class) {
			return true;
		}
		return false;
	}

	private boolean isPrimaryOrMappedWrapTypeOrFrequentType(Class<?> truelyReturnType) {

		return primaryOrMappedWrapTypeOrFrequentType.contains(truelyReturnType);
	}

	/**
	 * Order matters: resource type first, then List, then Page, then single values. Within each
	 * group the Record and simple-type builders come before the bean builder, which accepts
	 * whatever they reject.
	 */
	private CommandInvoker getCommandInvoker() {

		CommandInvoker commandInvoker;

		commandInvoker = maybeUpdateCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeExecuteCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeRecordListCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeObjectListCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeBeanListCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeRecordPageCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeBeanPageCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeObjectQueryOneCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeRecordQueryOneCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		commandInvoker = maybeBeanQueryOneCommandInvoker();
		if (commandInvoker != null)
			return commandInvoker;

		throw new HbatisException("no suitable command invoker");
	}

	@Override
	public Object invoke() {
		// The invoker is chosen afresh on each call and released in the finally block, so its
		// resources are freed whether invoke returns or throws.
		CommandInvoker invoker = getCommandInvoker();
		try {
			return invoker.invoke();
		} finally {
			invoker.releaseResource();
			invoker = null;
		}

	}

	@Override
	public void releaseResource() {
		// After both references are dropped, a later invoke on this handler fails with a
		// NullPointerException in the first builder, so this call must come last.
		this.tuple = null;
		this.metadata = null;
	}
}
