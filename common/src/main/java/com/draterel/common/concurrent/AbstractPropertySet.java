/*
 * Stores properties in a tree addressed by paths. Each instance is one level of the tree and holds
 * three maps keyed by a single path element: leaf values, child sets created on demand, and
 * mounted external sets. Public methods take this object's read or write lock, tokenize the path,
 * and pass it to a protected recursive walk that advances an index and hands the remaining path to
 * a mount or a child. Reads fall back to the shadow sets when nothing is found locally. A value
 * found there, or produced by a cook, cooking or lazy entry, is written back to the local store
 * after the read lock is released.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.Converter;
import com.draterel.convert.ConvertingService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * KP is the path type that callers use, and KE is the element type a path splits into; readLock
 * and writeLock come from the subclass. setAll and invoke call methods that lock again while they
 * hold the write lock, so the subclass's locks must be reentrant.
 */
public abstract class AbstractPropertySet<KP,KE> implements PropertySet<KP>, ReadWriteLock {
	
	/**
	 * Used by invoke to adapt arguments and by the typed get methods to adapt results; the
	 * constructor puts ConvertingService.CONVERTER here when given null.
	 */
	protected Converter converter; 
	/**
	 * When null, cook cannot submit work, so it stores an entry whose callable runs on the first
	 * get instead.
	 */
	protected ExecutorService executorService;	
	/**
	 * Fallback sets, searched in array order by shadowPropertySet; clear writes nulls into this
	 * same array, which turns fallback off.
	 */
	protected PropertySet<KP>[] shadows;
	protected Context context;
	
	/**
	 * Values whose path ends at this level, keyed by the last element.
	 */
	protected abstract Map<KE,Object> getValueStore();
	/**
	 * Child levels; an entry stays hidden while a mount exists under the same key.
	 */
	protected abstract Map<KE,AbstractPropertySet<KP,KE>> getSubSetStore();	
	protected abstract AbstractPropertySet<KP,KE> newInstance(KE key);	
	/**
	 * A mount under a key takes precedence over a child with that key in get, set, remove, subset
	 * and cook.
	 */
	protected abstract Map<KE,PropertySet<KP>> getMounts();
	
	protected AbstractPropertySet(ExecutorService executorService, Converter converter, Context context, PropertySet<KP>... shadows) {
		this.executorService = executorService;		
		this.converter = converter == null ? ConvertingService.CONVERTER : converter;
		this.context = context;
		this.shadows = shadows;
	}

	/**
	 * Callers pass idx+1 to hand a mount or a shadow only the tokens after the current level.
	 */
	protected abstract KP buildPath(int idx, Object... elements);
	
	protected KP buildPath(Object... elements) {
		return buildPath(0, elements);
	}
	
	protected abstract KP buildPath(KP prefix, Object... elements);
	
	protected abstract KP buildPath(KE key, KP path);
	
	/**
	 * Every walk reads path[idx] before it checks depth, so a key must tokenize to at least one
	 * element.
	 */
	protected abstract KE[] tokenize(KP key);
	
	/**
	 * Applied to each value taken from the shadows before it is returned and cached locally.
	 */
	protected abstract <T> T version(T value);
	
	/**
	 * Collects full paths from local values, mounts and visible children under the read lock, then
	 * adds shadow keys after the lock is released, so a key present both locally and in a shadow
	 * appears once.
	 */
	@Override
	public Set<KP> keySet() {
		readLock().lock();
		HashSet<KP> ret = new HashSet<>();
		try {
			for (KE key: getValueStore().keySet()) {
				ret.add(buildPath(key));
			}
			
			for (Map.Entry<KE, PropertySet<KP>> entry: getMounts().entrySet()) {
				for (KP path: entry.getValue().keySet()) {
					ret.add(buildPath(entry.getKey(), path));
				}
			}
			
			// Skips children hidden by a mount, whose keys were already collected from the mount.
			for (Map.Entry<KE, AbstractPropertySet<KP,KE>> entry : getSubSetStore().entrySet()) {
				if (!getMounts().containsKey(entry.getKey())) {
					for (KP path: entry.getValue().keySet()) {
						ret.add(buildPath(entry.getKey(), path));
					}
				}
			}
		} finally {
			readLock().unlock();
		}
		
		ret.addAll(shadowPropertySet.keySet());
		return ret;		
	}
	
	@Override
	public PropertySet<KP> subset(KP prefix) {		
		// Takes the write lock because a missing level on the path is created.
		writeLock().lock();
		try {
			return subset(tokenize(prefix), 0, true);
		} finally {
			writeLock().unlock();
		}
	}
		
	/**
	 * Walks one element per call: with elements [a, b], a mount at a receives the path built from
	 * [b], otherwise child a is found or, when create is true, made and then asked for b. With
	 * create false, any missing child yields null.
	 */
	protected PropertySet<KP> subset(KE[] prefix, int idx, boolean create) {
		PropertySet<KP> mount = getMounts().get(prefix[idx]);
		if (mount!=null) {
			if (prefix.length==(idx+1)) {
				return mount;
			}
			return mount.subset(buildPath(idx+1, prefix));
		}		
		AbstractPropertySet<KP,KE> ret = getSubSetStore().get(prefix[idx]);
		if (ret==null) {
			if (!create) {
				return null;
			}
			ret = newInstance(prefix[idx]);
			getSubSetStore().put(prefix[idx], ret);
		}
		if (prefix.length==(idx+1)) {
			return ret;
		}		
		return ret.subset(prefix, idx+1, create);
	}
	
	@Override
	public void remove(KP key) {
		// Removes only a stored value; mounts and children at the last element are left in place.
		writeLock().lock();
		try {
			remove(tokenize(key), 0);
		} finally {
			writeLock().unlock();
		}
	}
	
	protected void remove(KE[] path, int idx) {
		if (path.length==(idx+1)) {
			getValueStore().remove(path[idx]);
		} else {
			// Intermediate levels are never created here, so removing under a missing branch does
			// nothing.
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				mount.remove(buildPath(idx+1, path));
			} else {
				AbstractPropertySet<KP,KE> ss = getSubSetStore().get(path[idx]);
				if (ss!=null) {
					ss.remove(path, idx+1);
				}
			}
		}
	}

	@Override
	public void clear() {		
		// Clears mounted sources through their own clear, so data in a set mounted elsewhere is
		// erased too. Children hidden by a mount are not cleared.
		writeLock().lock();
		try {
			getValueStore().clear();
			for (PropertySet<KP> m: getMounts().values()) {
				m.clear();
			}
			
			for (Map.Entry<KE, AbstractPropertySet<KP,KE>> e: getSubSetStore().entrySet()) {
				if (!getMounts().containsKey(e.getKey())) {
					e.getValue().clear();
				}
			}
			for (int i=0; i<shadows.length; ++i) {
				shadows[i] = null;
			}
		} finally {
			writeLock().unlock();
		}
		
	}

	@Override
	public void mount(KP prefix, PropertySet<KP> source) {
		writeLock().lock();
		try {
			mount(tokenize(prefix), 0, source);
		} finally {
			writeLock().unlock();
		}
	}

	/**
	 * Missing intermediate levels are created. A mount replaces any mount at the same key, and a
	 * child already stored under that key becomes visible again only after unmount.
	 */
	protected void mount(KE[] path, int idx, PropertySet<KP> source) {
		if (path.length==(idx+1)) {
			getMounts().put(path[idx], source);
		} else {
			AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
			if (ss==null) {
				ss = newInstance(path[idx]);
				getSubSetStore().put(path[idx], ss);
			}
			ss.mount(path, idx+1, source);
		}		
	}

	@Override
	public void unmount(KP prefix) {
		writeLock().lock();
		try {
			unmount(tokenize(prefix), 0);
		} finally {
			writeLock().unlock();
		}
	}
	
	/**
	 * Removes only the mount entry; a missing intermediate level makes this a no-op.
	 */
	protected void unmount(KE[] path, int idx) {
		if (path.length==(idx+1)) {
			getMounts().remove(path[idx]);
		} else {
			AbstractPropertySet<KP, KE> ss = getSubSetStore().get(path[idx]);
			if (ss!=null) {
				ss.unmount(path, idx+1);
			}
		}
	}

	@Override
	public void setAll(PropertySet<KP> source) {
		// Holds the write lock across the whole copy so readers see either none or all of the
		// source's keys; each set call locks again inside it.
		writeLock().lock();
		try {
			for (KP path: source.keySet()) {
				set(path, source.get(path));
			}
		} finally {
			writeLock().unlock();
		}
	}

	/**
	 * Reads under the read lock. If the walk resolved a cook entry or fetched a shadow value, that
	 * value replaces the entry under the key.
	 */
	@Override
	public Object get(KP key) {
		// va receives a value to be stored under the key once the read lock is released
		Object[] va = {null};
		readLock().lock();
		Object ret;
		try {
			ret = get(tokenize(key), 0, va);
		} finally {
			readLock().unlock();
		}
		// set takes the write lock, so it runs only after the read lock has been released.
		if (va[0]!=null) {
			set(key, va[0]);
		}
		return ret;
	}

	@Override
	public Object get(KP key, long timeout, TimeUnit unit) {
		Object[] va = {null};
		readLock().lock();
		Object ret;
		try {
			ret = get(tokenize(key), 0, va, timeout, unit);
		} finally {
			readLock().unlock();
		}
		if (va[0]!=null) {
			set(key, va[0]);
		}
		return ret;
	}

	@Override
	public void set(KP key, Object value) {
		writeLock().lock();
		try {
			set(tokenize(key), 0, value);
		} finally {
			writeLock().unlock();
		}
	}

	/**
	 * Intermediate levels are created on demand unless a mount owns the element, in which case the
	 * mount receives the remaining path.
	 */
	protected void set(KE[] path, int idx, Object value) {
		if (path.length==(idx+1)) {
			getValueStore().put(path[idx], value);
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);
			if (mount!=null) {
				mount.set(buildPath(idx+1, path), value);
			} else {
				AbstractPropertySet<KP,KE> ret = getSubSetStore().get(path[idx]);
				if (ret==null) {
					ret = newInstance(path[idx]);
					getSubSetStore().put(path[idx], ret);
				}
				ret.set(path, idx+1, value);
			}
		}
	}

	@Override
	public void setInvocable(final KP key, Invocable<PropertySet<KP>, ?, KP, ?> invocable) {
		set(key, invocable);
	}

	@Override
	public void cook(KP key, Callable<?> callable) {
		// A delay of 0 means the callable is submitted immediately when an executor exists.
		cook(key, callable, 0, null);
	}
	
	protected void cook(KE[] path, int idx, Callable<?> callable, long delay, TimeUnit timeUnit) {
		if (path.length==(idx+1)) {
			Future<?> future = null;
			// Only a positive delay with a unit on a scheduled executor is scheduled. For example,
			// a 5-second delay on a plain executor is submitted at once, and with no executor the
			// entry holds just the callable.
			if (delay>0 && timeUnit!=null && executorService instanceof ScheduledExecutorService) {
				future = ((ScheduledExecutorService) executorService).schedule(callable, delay, timeUnit);
			} else if (executorService!=null) {
				future = executorService.submit(callable);
			}
			// Replaces whatever was stored under the key, including an earlier unfinished entry,
			// without cancelling it.
			getValueStore().put(path[idx], new CookEntry(future, callable));
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				mount.cook(buildPath(idx+1, path), callable, delay, timeUnit);
			} else {
				AbstractPropertySet<KP,KE> ret = getSubSetStore().get(path[idx]);
				if (ret==null) {
					ret = newInstance(path[idx]);
					getSubSetStore().put(path[idx], ret);
				}
				ret.cook(path, idx+1, callable, delay, timeUnit);
			}
		}
	}	
	
	@Override
	public void cook(KP key, Callable<?> callable, long delay, TimeUnit timeUnit) {
		writeLock().lock();
		try {
			cook(tokenize(key), 0, callable, delay, timeUnit);
		} finally {
			writeLock().unlock();
		}
	}
	
	@Override
	public void cooking(KP key, Future<?> future) {
		set(key, new CookEntry(future, null));
	}
	
	@Override
	public void lazy(KP key, Callable<?> callable) {
		set(key, new CookEntry(null, callable));
	}
	
	@Override
	public void cancel(KP key) {
		// The read lock suffices because cancelling changes CookEntry fields, not the maps.
		readLock().lock();
		try {
			cancel(tokenize(key), 0);
		} finally {
			readLock().unlock();
		}
	}
	
	protected void cancel(KE[] path, int idx) {
		if (path.length==(idx+1)) {
			Object v = getValueStore().get(path[idx]);
			if (v instanceof CookEntry) {
				((CookEntry) v).cancel();
			}
		} else {
			// Unlike get, both a mount and a child under the same key are asked to cancel.
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				mount.cancel(buildPath(idx+1, path));
			}
			AbstractPropertySet<KP,KE> ret = getSubSetStore().get(path[idx]);
			if (ret!=null) {
				ret.cancel(path, idx+1);
			}
		}		
	}
	
	@Override
	public void cancelAll() {
		readLock().lock();
		try {
			for (PropertySet<KP> mount: getMounts().values()) {
				mount.cancelAll();
			}
			for (PropertySet<KP> ss: getSubSetStore().values()) {
				ss.cancelAll();
			}
			for (Object v: getValueStore().values()) {
				if (v instanceof CookEntry) {
					((CookEntry) v).cancel();
				}
			}
		} finally {
			readLock().unlock();
		}
	}
	
	@Override
	public Object invoke(KP key, Object... args) {		
		return invoke(this, key, args);
	}
	
	/**
	 * With shadowInvoke, contextPropertySet is the shadow facade, so only shadows are searched and
	 * the invocable receives a set whose writes throw UnsupportedOperationException.
	 */
	private Object  invoke(final PropertySet<KP> contextPropertySet, KP key, Object... args) {
		writeLock().lock();
		try {
			Object i = contextPropertySet.get(key);
			if (i instanceof Invocable) {
				Invocable invocable = (Invocable) i;
				Class[] parameterTypes = invocable.getParameterTypes();
				// If either the arguments or the parameter types are null, the count check and the
				// conversion are skipped.
				if (args!=null && parameterTypes!=null) {
					if (parameterTypes.length != args.length)  {
						throw new PropertySetException("Cannot invoke "+key+" - invalid number of arguments");
					}
					// Copies the array so that conversions never write into the caller's array.
					args = Arrays.copyOf(args, args.length);
					for (int j=0; j<args.length; ++j) {
						// Null arguments pass as they are. For example, a String argument for an
						// Integer parameter goes through converter.convert, and a null result
						// aborts the call.
						if (args[j] != null && !parameterTypes[j].isInstance(args[j])) {
							Object newVal = converter.convert(args[j], parameterTypes[j], context);
							if (newVal == null) {
								throw new PropertySetException("Cannot covert "+args[j]+" to "+parameterTypes[j]);
							}
							args[j] = newVal;
						}
					}
				}
				InvocationImpl invocation = new InvocationImpl(args, contextPropertySet, null);
				try {
					return invocable.invoke(contextPropertySet, invocation, executorService);
				} catch (Exception e) {
					// Any failure of the invocable is wrapped in PropertySetException.
					throw new PropertySetException(e);
				}
			}			
			throw new PropertySetException("Not invocable: "+i);
		} finally {
			writeLock().unlock();
		}			
	}
	
	/**
	 * A pending value that is resolved either from a future or by running a callable; once
	 * resolved, value holds the result that each later get returns.
	 */
	private static class CookEntry {
		Future<?> future;
		Callable<?> callable;
		Object value;
		
		CookEntry(Future<?> future, Callable<?> callable) {
			this.future = future;
			this.callable = callable;
		}
		
		/**
		 * Synchronized so that concurrent readers under the shared read lock wait for one result,
		 * and the callable runs at most once per success. A resolved future drops the callable too.
		 * If the callable throws, it is kept, and the next get calls it again.
		 */
		synchronized Object get() throws Exception {
			if (future!=null) {
				value = future.get();
				future = null; 
				callable = null;
			} else if (callable!=null) {
				value = callable.call();
				callable = null; 
			} 
			
			return value;
		}

		/**
		 * On timeout, future.get throws before the future is dropped, so a later call waits again.
		 * The callable branch ignores the timeout.
		 */
		synchronized Object get(long timeout, TimeUnit unit) throws Exception {
			if (future!=null) {
				value = future.get(timeout, unit);
				future = null; 
				callable = null;
			} else if (callable!=null) {
				value = callable.call();
				callable = null; 
			} 
			
			return value;
		}
		
		void cancel() {
			// Only entries that have both a future and a callable are cancelled. Dropping the
			// future makes the next get run the callable in the reader's thread. The future is read
			// once, as a get may drop it meanwhile.
			Future<?> future = this.future;
			if (future!=null && callable != null && !future.isDone()) {
				future.cancel(false);
				this.future = null;
			}
		}
	}
	
	/**
	 * va[0] reports a value the caller should store under the full key: a resolved cook entry or a
	 * shadow result.
	 */
	protected Object get(KE[] path, int idx, Object[] va) {		
		if (path.length==(idx+1)) {
			// containsKey is checked instead of the value, so a key stored with null returns null
			// and does not reach the shadows.
			if (getValueStore().containsKey(path[idx])) {
				Object ret = getValueStore().get(path[idx]);
				if (ret instanceof Invocable) {
					Invocable<PropertySet<KP>,?,KP,?> i = (Invocable<PropertySet<KP>,?,KP,?>) ret;
					// An invocable without parameters is run on every get and its result is not
					// cached; one with parameters is returned as it is.
					if (i.getParameterTypes()==null || i.getParameterTypes().length==0) {
						InvocationImpl<KP> invocation = new InvocationImpl<>();
						invocation.setPropertySet(this);
						try {
							return i.invoke(this, invocation, executorService);
						} catch (Exception e) {
							throw new PropertySetException(e);
						}					
					} 
					return i;
				}
				if (ret instanceof CookEntry) {
					try {
						ret = ((CookEntry) ret).get();
						// Reporting the result makes the public get replace the CookEntry with the
						// plain value.
						va[0] = ret;
						return ret;
					} catch (Exception e) {
						throw new PropertySetException(e);
					}
				}
				return ret;
			}
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				return mount.get(buildPath(idx+1, path));
			}
			AbstractPropertySet<KP,KE> ss = getSubSetStore().get(path[idx]);
			if (ss!=null) {
				// A null result from the child falls through to this level's shadows, which
				// receive the path from this level down.
				Object ret = ss.get(path, idx+1, va);
				if (ret!=null) {
					return ret;						
				} 
			}
		}		
		
		// The shadows are asked for the path from this level down; a null result leaves nothing to
		// store.
		va[0] = version(shadowGet(buildPath(idx, path)));
		return va[0];
	}
			
	/**
	 * Mirrors the walk above, passing the timeout to cook entries, mounts and shadows.
	 */
	protected Object get(KE[] path, int idx, Object[] va, long timeout, TimeUnit unit) {		
		if (path.length==(idx+1)) {
			if (getValueStore().containsKey(path[idx])) {
				Object ret = getValueStore().get(path[idx]);
				if (ret instanceof Invocable) {
					Invocable<PropertySet<KP>,?,KP,?> i = (Invocable<PropertySet<KP>,?,KP,?>) ret;
					if (i.getParameterTypes()==null || i.getParameterTypes().length==0) {
						InvocationImpl<KP> invocation = new InvocationImpl<>();
						invocation.setPropertySet(this);
						try {
							return i.invoke(this, invocation, executorService);
						} catch (Exception e) {
							throw new PropertySetException(e);
						}					
					} 
					return i;
				}
				if (ret instanceof CookEntry) {
					try {
						ret = ((CookEntry) ret).get(timeout, unit);
						va[0] = ret;
						return ret;
					} catch (Exception e) {
						throw new PropertySetException(e);
					}
				}
				return ret;
			}
		} else {
			PropertySet<KP> mount = getMounts().get(path[idx]);			
			if (mount!=null) {
				return mount.get(buildPath(idx+1, path), timeout, unit);
			}
			
			AbstractPropertySet<KP,KE> ss = getSubSetStore().get(path[idx]);
			if (ss!=null) {
				Object ret = ss.get(path, idx+1, va, timeout, unit);
				if (ret!=null) {
					return ret;						
				} 
			}
		}		
		
		va[0] = version(shadowGet(buildPath(idx, path), timeout, unit));
		return va[0];
	}

	/**
	 * The default replaces only null results; the read still caches any shadow value it finds.
	 */
	@Override
	public Object get(KP key, Object defaultValue) {
		Object ret = get(key);
		return ret==null ? defaultValue : ret;
	}

	@Override
	public Object get(KP key, Object defaultValue, long timeout, TimeUnit unit) {
		Object ret = get(key, timeout, unit);
		return ret==null ? defaultValue : ret;
	}

	@Override
	public <T> T get(KP key, Class<T> type) {
		return get(key, type, null);
	}

	@Override
	public <T> T get(KP key, Class<T> type, long timeout, TimeUnit unit) {
		return get(key, type, null, timeout, unit);
	}

	/**
	 * When nothing is found and type is an interface, an existing branch at the key (none is
	 * created) is returned as an adapter of that type. Otherwise a result that is not an instance
	 * of type goes through the converter, and a null conversion throws.
	 */
	@Override
	public <T> T get(KP key, Class<T> type, T defaultValue) {
		Object ret = get(key);
		if (ret==null) {
			if (type!=null && type.isInterface()) {
				PropertySet<KP> toWrap = subset(tokenize(key), 0, false);
				if (toWrap!=null) {
					return toWrap.getAdapter(type, null);
				}
			}
			return defaultValue;
		}
		if (type.isInstance(ret)) {
			return (T) ret;
		}
		T converted = converter.convert(ret, type, context);
		if (converted==null) {
			throw new PropertySetException("Cannot convert "+ret+" to "+type);
		}
		return converted;
	}

	/**
	 * Same lookup and conversion as the untimed version, with the timeout passed to the read.
	 */
	@Override
	public <T> T get(KP key, Class<T> type, T defaultValue, long timeout, TimeUnit unit) {
		Object ret = get(key, timeout, unit);
		if (ret==null) {
			if (type!=null && type.isInterface()) {
				PropertySet<KP> toWrap = subset(tokenize(key), 0, false);
				if (toWrap!=null) {
					return toWrap.getAdapter(type, null);
				}
			}
			return defaultValue;
		}
		if (type.isInstance(ret)) {
			return (T) ret;
		}
		T converted = converter.convert(ret, type, context);
		if (converted==null) {
			throw new PropertySetException("Cannot convert "+ret+" to "+type);
		}
		return converted;
	}
			
	/**
	 * Read-only view over the shadows array that returns the first non-null value in array order;
	 * null slots are skipped and every mutating method throws.
	 */
	private PropertySet<KP> shadowPropertySet = new PropertySet<KP>() {
		
		@Override
		public <T> T getAdapter(Class<T> type, Context context) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public Set<KP> keySet() {
			HashSet<KP> ret = new HashSet<>();
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					ret.addAll(ch.keySet());
				}
			}			
			return ret;
		}
		
		@Override
		public PropertySet<KP> subset(KP prefix) {
			// Returns a view that builds full paths with this set's buildPath and reads through
			// this facade.
			return new AbstractSubSet<KP>(this, prefix) {		
				@Override
				protected KP buildPath(KP prefix, KP key) {
					return AbstractPropertySet.this.buildPath(prefix, key);
				}
			};
		}
		
		@Override
		public void remove(KP key) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public void clear() {
			throw new UnsupportedOperationException();				
		}
		@Override
		public void mount(KP prefix, PropertySet<KP> source) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public void unmount(KP prefix) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public void setAll(PropertySet<KP> source) {
			throw new UnsupportedOperationException();				
		}

		@Override
		public Object get(KP key) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					Object ret = ch.get(key);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return null;
		}
		
		@Override
		public Object get(KP key, Object defaultValue) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					Object ret = ch.get(key);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return defaultValue;
		}
		
		@Override
		public <T> T get(KP key, Class<T> type) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					T ret = ch.get(key, type);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return null;
		}
		
		// Shadows are asked without the default, so the default applies only after all of them
		// miss.
		@Override
		public <T> T get(KP key, Class<T> type, T defaultValue) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					T ret = ch.get(key, type);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return defaultValue;
		}
		
		@Override
		public Object get(KP key, long timeout, TimeUnit unit) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					Object ret = ch.get(key, timeout, unit);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return null;
		}
		
		@Override
		public Object get(KP key, Object defaultValue, long timeout, TimeUnit unit) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					Object ret = ch.get(key, timeout, unit);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return defaultValue;
		}
		
		@Override
		public <T> T get(KP key, Class<T> type, long timeout, TimeUnit unit) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					T ret = ch.get(key, type, timeout, unit);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return null;
		}
		
		@Override
		public <T> T get(KP key, Class<T> type, T defaultValue, long timeout, TimeUnit unit) {
			for (PropertySet<KP> ch: shadows) {
				if (ch!=null) {
					T ret = ch.get(key, type, timeout, unit);
					if (ret!=null) {
						return ret;
					}
				}
			}
			return defaultValue;
		}
		
		@Override
		public void set(KP key, Object value) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public void setInvocable(KP key, Invocable<PropertySet<KP>, ?, KP, ?> invocable) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public void cook(KP key, Callable<?> callable) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public void cook(KP key,
				Callable<?> callable,
				long delay,
				TimeUnit timeUnit) {
			throw new UnsupportedOperationException();				
		}
		
		@Override
		public void cooking(KP key, Future<?> future) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public void lazy(KP key, Callable<?> callable) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public void cancel(KP key) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public void cancelAll() {
			throw new UnsupportedOperationException();				
		}
		@Override
		public Object invoke(KP key, Object... args) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public Object shadowInvoke(KP key, Object... args) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public Object shadowGet(KP key) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public Object shadowGet(KP key, Object defaultValue) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public <T> T shadowGet(KP key, Class<T> type) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public <T> T shadowGet(KP key, Class<T> type, T defaultValue) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public Object shadowGet(KP key, long timeout, TimeUnit unit) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public Object shadowGet(KP key, Object defaultValue, long timeout,
				TimeUnit unit) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public <T> T shadowGet(KP key, Class<T> type, long timeout, TimeUnit unit) {
			throw new UnsupportedOperationException();				
		}
		@Override
		public <T> T shadowGet(KP key, Class<T> type, T defaultValue,
				long timeout, TimeUnit unit) {
			throw new UnsupportedOperationException();				
		}
	};
	
	@Override
	public Object shadowInvoke(KP key, Object... args) {
		return invoke(shadowPropertySet, key, args);
	}
	
	@Override
	public Object shadowGet(KP key) {
		return shadowPropertySet.get(key);
	}
	@Override
	public Object shadowGet(KP key, Object defaultValue) {
		return shadowPropertySet.get(key, defaultValue);
	}
	@Override
	public <T> T shadowGet(KP key, Class<T> type) {
		return shadowPropertySet.get(key, type);
	}
	@Override
	public <T> T shadowGet(KP key, Class<T> type, T defaultValue) {
		return shadowPropertySet.get(key, type, defaultValue);
	}
	@Override
	public Object shadowGet(KP key, long timeout, TimeUnit unit) {
		return shadowPropertySet.get(key, timeout, unit);
	}
	@Override
	public Object shadowGet(KP key, Object defaultValue, long timeout,
			TimeUnit unit) {
		return shadowPropertySet.get(key, defaultValue, timeout, unit);
	}
	@Override
	public <T> T shadowGet(KP key, Class<T> type, long timeout, TimeUnit unit) {
		return shadowPropertySet.get(key, type, timeout, unit);
	}
	@Override
	public <T> T shadowGet(KP key, Class<T> type, T defaultValue, long timeout,
			TimeUnit unit) {
		return shadowPropertySet.get(key, type, defaultValue, timeout, unit);
	}

}
