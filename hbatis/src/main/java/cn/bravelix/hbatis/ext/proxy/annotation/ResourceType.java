/*
 * Three resource kinds; CommandInvokeHandler handles UPDATE and EXECUTE specially.
 */
package cn.bravelix.hbatis.ext.proxy.annotation;

public enum ResourceType {

    QUERY,

    UPDATE,
    
    EXECUTE;
}
