package com.draterel.common.concurrent;

import com.draterel.common.Context;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Hierarchical set of properties keyed by paths of type K. Values may be plain, invocable, or
 * deferred (cooked, cooking or lazy). Values missing here are looked up in shadow sets.
 */
public interface PropertySet<K> {

	/**
	 * Returns a view of this set as the type, or null where the type is not supported.
	 */
	<T> T getAdapter(Class<T> type, Context context);

	Set<K> keySet();

	PropertySet<K> subset(K prefix);

	void remove(K key);

	void clear();

	void mount(K prefix, PropertySet<K> source);

	void unmount(K prefix);

	void setAll(PropertySet<K> source);

	Object get(K key);

	Object get(K key, Object defaultValue);

	<T> T get(K key, Class<T> type);

	<T> T get(K key, Class<T> type, T defaultValue);

	Object get(K key, long timeout, TimeUnit unit);

	Object get(K key, Object defaultValue, long timeout, TimeUnit unit);

	<T> T get(K key, Class<T> type, long timeout, TimeUnit unit);

	<T> T get(K key, Class<T> type, T defaultValue, long timeout, TimeUnit unit);

	void set(K key, Object value);

	void setInvocable(K key, Invocable<PropertySet<K>, ?, K, ?> invocable);

	/**
	 * Stores the callable's future result under the key.
	 */
	void cook(K key, Callable<?> callable);

	void cook(K key, Callable<?> callable, long delay, TimeUnit timeUnit);

	/**
	 * Stores a result that is being computed elsewhere.
	 */
	void cooking(K key, Future<?> future);

	/**
	 * Stores a callable that runs on the first read.
	 */
	void lazy(K key, Callable<?> callable);

	void cancel(K key);

	void cancelAll();

	Object invoke(K key, Object... args);

	Object shadowInvoke(K key, Object... args);

	Object shadowGet(K key);

	Object shadowGet(K key, Object defaultValue);

	<T> T shadowGet(K key, Class<T> type);

	<T> T shadowGet(K key, Class<T> type, T defaultValue);

	Object shadowGet(K key, long timeout, TimeUnit unit);

	Object shadowGet(K key, Object defaultValue, long timeout, TimeUnit unit);

	<T> T shadowGet(K key, Class<T> type, long timeout, TimeUnit unit);

	<T> T shadowGet(K key, Class<T> type, T defaultValue, long timeout, TimeUnit unit);

}
