package com.draterel.common.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * A property value that can be invoked with arguments.
 *
 * @param <P> type of the context the invocable runs in
 * @param <R> result type
 * @param <K> key type of the property set
 * @param <E> exception type
 */
public interface Invocable<P, R, K, E extends Exception> {

	/**
	 * Null or an empty array means no parameters: such an invocable runs on get.
	 */
	Class<?>[] getParameterTypes();

	R invoke(P context, InvocationImpl<K> invocation, ExecutorService executorService) throws E;

}
