/*
 * Function that also extends Serializable, so its lambdas are serializable.
 */
package cn.bravelix.hbatis.ext.lambda;

import java.io.Serializable;
import java.util.function.Function;

@FunctionalInterface
public interface TypeFunction<T, R> extends Serializable, Function<T, R> {

}
