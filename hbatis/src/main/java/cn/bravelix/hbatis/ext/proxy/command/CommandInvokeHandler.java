/*
 * Chooses and runs one CommandInvoker for a method call from its MethodMetadata and a Tuple of
 * call values. Tuple slot 0 holds the parameter map, slots 1 and 2 Integer page number and size,
 * and slot 3 the datasource name, as cast by the Creators. invoke() builds ten Creator objects,
 * asks them in a fixed order, runs the first non-null invoker they return and then releases it.
 * UPDATE and EXECUTE resources are decided by resource type alone; everything else is split by
 * return type (List, Page or a single value) and then by Record, simple value type, or other bean.
 */
package cn.bravelix.hbatis.ext.proxy.command;

import cn.bravelix.hbatis.db.common.Page;
import cn.bravelix.hbatis.db.common.Record;
import cn.bravelix.hbatis.exception.HbatisException;
import cn.bravelix.hbatis.ext.proxy.annotation.Resource;
import cn.bravelix.hbatis.ext.proxy.annotation.ResourceType;
import cn.bravelix.hbatis.ext.proxy.invoker.BeanListCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.BeanPageCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.BeanQueryOneCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.CommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.ExecuteCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.ObjectListCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.ObjectQueryOneCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.RecordListCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.RecordPageCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.RecordQueryOneCommandInvoker;
import cn.bravelix.hbatis.ext.proxy.invoker.UpdateCommandInvoker;
import cn.bravelix.hbatis.kit.Tuple;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private; implements CommandInvoker itself so callers can invoke and release it like any
 * invoker it creates.
 */
class CommandInvokeHandler implements CommandInvoker {

    /**
     * Exact classes treated as simple values when choosing Object invokers. Primitives and
     * wrappers are both listed because declared return types can be either: int and Integer both
     * match. Lookup is by class identity, so a subclass such as java.sql.Timestamp is not a member
     * and falls to the bean path.
     */
    private static Set<Class<?>> primaryOrMappedWrapTypeOrFrequentType =
            new HashSet<>(8);

    static {
        primaryOrMappedWrapTypeOrFrequentType.add(Boolean.class);
        primaryOrMappedWrapTypeOrFrequentType.add(boolean.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Byte.class);
        primaryOrMappedWrapTypeOrFrequentType.add(byte.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Character.class);
        primaryOrMappedWrapTypeOrFrequentType.add(char.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Short.class);
        primaryOrMappedWrapTypeOrFrequentType.add(short.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Integer.class);
        primaryOrMappedWrapTypeOrFrequentType.add(int.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Long.class);
        primaryOrMappedWrapTypeOrFrequentType.add(long.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Float.class);
        primaryOrMappedWrapTypeOrFrequentType.add(float.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Double.class);
        primaryOrMappedWrapTypeOrFrequentType.add(double.class);
        primaryOrMappedWrapTypeOrFrequentType.add(String.class);
        primaryOrMappedWrapTypeOrFrequentType.add(BigInteger.class);
        primaryOrMappedWrapTypeOrFrequentType.add(BigDecimal.class);
        primaryOrMappedWrapTypeOrFrequentType.add(Date.class);
    }

    /**
     * Both fields are read by every Creator and cleared by releaseResource(), so invoke() must run
     * before releaseResource().
     */
    private MethodMetadata metadata;
    private Tuple tuple;

    CommandInvokeHandler(MethodMetadata metadata, Tuple tuple) {
        this.metadata = metadata;
        this.tuple = tuple;
    }

    /**
     * Exact class comparison: a subclass of Record returns false and is routed as a bean.
     */
    private boolean isRecordForTruelyReturnType(Class<?> truelyReturnType) {
        return truelyReturnType == Record.class;
    }

    /**
     * True only for members of the static set; applied to the truely return type for lists and to
     * the declared return type for single results.
     */
    private boolean isPrimaryOrMappedWrapTypeOrFrequentType(
            Class<?> truelyReturnType) {
        return primaryOrMappedWrapTypeOrFrequentType.contains(truelyReturnType);
    }

    /**
     * Builds a fresh Creator list per call and returns the first non-null result. Order matters:
     * BeanQueryOneCommandInvokerCreator accepts any return type outside the set that is not
     * Record, List and Page included, so the list and page creators must be tried before it.
     * UPDATE and EXECUTE come first so their resource type wins over any return type.
     */
    private CommandInvoker getCommandInvoker() {
        // 以后增加Creator在这里
        List<Creator> creatorList = new ArrayList<>();
        creatorList.add(new UpdateCommandInvokerCreator());
        creatorList.add(new ExecuteCommandInvokerCreator());
        creatorList.add(new RecordListCommandInvokerCreator());
        creatorList.add(new ObjectListCommandInvokerCreator());
        creatorList.add(new BeanListCommandInvokerCreator());
        creatorList.add(new RecordPageCommandInvokerCreator());
        creatorList.add(new BeanPageCommandInvokerCreator());
        creatorList.add(new ObjectQueryOneCommandInvokerCreator());
        creatorList.add(new RecordQueryOneCommandInvokerCreator());
        creatorList.add(new BeanQueryOneCommandInvokerCreator());

        // Each create() reads the tuple and metadata again; a creator that does not match returns
        // null and the loop moves on. Example: QUERY resource, return type Page, truely type
        // String: the update, execute and three list creators return null, RecordPage rejects
        // String, and BeanPage accepts it.
        for (Creator creator : creatorList) {
            CommandInvoker commandInvoker = creator.create();
            if (commandInvoker != null) {
                return commandInvoker;
            }
        }
        // Reached only if all ten creators return null.
        throw new HbatisException("no suitable command invoker");
    }

    @Override
    public Object invoke() {
        // Resolution happens on each invoke(), so it uses the current metadata and tuple.
        CommandInvoker invoker = getCommandInvoker();
        // The finally block releases the chosen invoker whether invoke() returns or throws; its
        // result or exception passes through unchanged.
        try {
            return invoker.invoke();
        } finally {
            invoker.releaseResource();
            invoker = null;
        }
    }

    @Override
    public void releaseResource() {
        // Drops references to the tuple and metadata; any later invoke() would dereference null in
        // the creators.
        tuple = null;
        metadata = null;
    }

    /**
     * Matches on resource type UPDATE regardless of return type and passes sql, params and
     * nativeSql but no cache flag.
     */
    private class UpdateCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {

            // Slots 0 and 3 are cast before the type check, so a value of the wrong class in
            // either throws ClassCastException even when this creator would not match.
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);
            Resource resource = metadata.getResource();

            boolean isUpdate = resource.resourceType() == ResourceType.UPDATE;
            if (isUpdate) {
                return new UpdateCommandInvoker(truelyDatasource, resource.sql(), params,
                        resource.nativeSql());
            }
            return null;
        }
    }

    /**
     * Same as the update creator but matches EXECUTE and builds an ExecuteCommandInvoker.
     */
    private class ExecuteCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {

            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);
            Resource resource = metadata.getResource();

            boolean isExecute = resource.resourceType() == ResourceType.EXECUTE;
            if (isExecute) {
                return new ExecuteCommandInvoker(truelyDatasource, resource.sql(), params,
                        resource.nativeSql());
            }
            return null;
        }
    }

    /**
     * Matches List returns whose truely return type is exactly Record; passes useCache along with
     * the sql texts.
     */
    private class RecordListCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> truelyReturnType = metadata.getTruelyReturnType();
            Class<?> returnType = metadata.getReturnType();
            if (returnType == List.class && isRecordForTruelyReturnType(truelyReturnType)) {
                return new RecordListCommandInvoker(truelyDatasource, resource.sql(),
                        params, truelyReturnType, resource.nativeSql(), resource.useCache());
            }
            return null;
        }

    }

    /**
     * Matches List returns whose truely return type is in the simple-type set, for example a List
     * with truely type Long.
     */
    private class ObjectListCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> truelyReturnType = metadata.getTruelyReturnType();
            Class<?> returnType = metadata.getReturnType();
            if (returnType == List.class
                    && isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)) {
                return new ObjectListCommandInvoker(truelyDatasource, resource.sql(),
                        params, truelyReturnType, resource.nativeSql(), resource.useCache());
            }
            return null;
        }

    }

    /**
     * Catch-all for List returns: anything neither simple nor Record, so together with the two
     * creators above every List return is matched here at the latest.
     */
    private class BeanListCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> truelyReturnType = metadata.getTruelyReturnType();
            Class<?> returnType = metadata.getReturnType();
            if (returnType == List.class
                    && !isPrimaryOrMappedWrapTypeOrFrequentType(truelyReturnType)
                    && !isRecordForTruelyReturnType(truelyReturnType)) {
                return new BeanListCommandInvoker(truelyDatasource, resource.sql(),
                        params, truelyReturnType, resource.nativeSql(), resource.useCache());
            }
            return null;
        }
    }

    /**
     * Matches Page returns of Record; page invokers get pageNumber and pageSize but no cache flag.
     */
    private class RecordPageCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> truelyReturnType = metadata.getTruelyReturnType();
            Class<?> returnType = metadata.getReturnType();
            // Slots 1 and 2 are unboxed before the return-type check, so they must hold non-null
            // Integers whenever this creator is reached, which is every non-List return of a
            // resource that is neither UPDATE nor EXECUTE.
            int pageNumber = (Integer) tuple.getObject(1);
            int pageSize = (Integer) tuple.getObject(2);
            if (returnType == Page.class && isRecordForTruelyReturnType(truelyReturnType)) {
                return new RecordPageCommandInvoker(truelyDatasource, resource.sql(),
                        params, pageNumber, pageSize, truelyReturnType, resource.nativeSql());
            }
            return null;
        }

    }

    /**
     * Matches any Page whose truely return type is not Record, simple types included: a Page with
     * truely type String lands here. With the Record page creator, every Page return is matched by
     * this point.
     */
    private class BeanPageCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> truelyReturnType = metadata.getTruelyReturnType();
            Class<?> returnType = metadata.getReturnType();
            int pageNumber = (Integer) tuple.getObject(1);
            int pageSize = (Integer) tuple.getObject(2);
            if (returnType == Page.class
                    && !isRecordForTruelyReturnType(truelyReturnType)) {
                return new BeanPageCommandInvoker(truelyDatasource, resource.sql(), params,
                        pageNumber, pageSize, truelyReturnType, resource.nativeSql());
            }
            return null;
        }
    }

    /**
     * Single-result creators test the declared return type, not the truely return type. This one
     * matches a simple type such as int or BigDecimal.
     */
    private class ObjectQueryOneCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> returnType = metadata.getReturnType();

            if (isPrimaryOrMappedWrapTypeOrFrequentType(returnType)) {
                return new ObjectQueryOneCommandInvoker(truelyDatasource,
                        resource.sql(), params, returnType, resource.nativeSql(), resource.useCache());
            }
            return null;
        }
    }

    /**
     * Matches a declared return type of exactly Record.
     */
    private class RecordQueryOneCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> returnType = metadata.getReturnType();

            if (isRecordForTruelyReturnType(returnType)) {
                return new RecordQueryOneCommandInvoker(truelyDatasource, resource.sql(),
                        params, returnType, resource.nativeSql(), resource.useCache());
            }
            return null;
        }
    }

    /**
     * Last creator and a catch-all: any declared return type that is neither simple nor Record,
     * for example a model class, matches here.
     */
    private class BeanQueryOneCommandInvokerCreator implements Creator {

        @SuppressWarnings("unchecked")
        @Override
        public CommandInvoker create() {
            Map<String, Object> params = (Map<String, Object>) tuple.getObject(0);
            String truelyDatasource = (String) tuple.getObject(3);

            Resource resource = metadata.getResource();
            Class<?> returnType = metadata.getReturnType();

            if (!isPrimaryOrMappedWrapTypeOrFrequentType(returnType)
                    && !isRecordForTruelyReturnType(returnType)) {
                return new BeanQueryOneCommandInvoker(truelyDatasource, resource.sql(),
                        params, returnType, resource.nativeSql(), resource.useCache());
            }
            return null;
        }
    }

    /**
     * Strategy step for getCommandInvoker(): return an invoker when this creator's conditions
     * hold, otherwise null.
     */
    private interface Creator {

        CommandInvoker create();
    }
}
