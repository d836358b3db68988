/*
 * Gives a view of a master PropertySet limited to keys under one prefix, and holds no properties
 * of its own, only the master and the prefix. Each keyed operation joins the prefix and the
 * caller's key through the subclass's buildPath and forwards the joined key to the master.
 * Operations on the whole view (clear, cancelAll, keySet, setAll, getAdapter) ask the master for
 * subset(prefix) and delegate to that. Nested subsets, mounts and unmounts join this prefix with
 * the caller's prefix, so a subset of a subset talks to the master directly rather than through
 * this view.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implements all submap view decorator stuff
 *
 */
public abstract class AbstractSubSet<KP> implements PropertySet<KP> {
    private PropertySet<KP> master;
    private KP prefix;
    
    /**
     * Every keyed call goes through this join, so the master only ever sees joined keys; the same
     * join also nests prefixes for subset, mount and unmount.
     */
    protected abstract KP buildPath(KP prefix, KP key); 

    protected AbstractSubSet(PropertySet<KP> master, KP prefix) {
        this.master = master;
        this.prefix = prefix;
    }    

    @Override
    public void clear() {
        // Whole-view operations go through the master's own subset because this view keeps no list
        // of its keys to work through.
        master.subset(prefix).clear();
    }

    @Override
    public Object get(KP key) {
        return master.get(buildPath(prefix, key));
    }
    
    @Override
    public Object get(KP key, Object defaultValue) {
        return master.get(buildPath(prefix, key), defaultValue);
    }

    @Override
    public <T> T get(KP key, Class<T> type) {
        return master.get(buildPath(prefix, key), type);
    }
    
    @Override
    public <T> T get(KP key, Class<T> type, T defaultValue) {
        return master.get(buildPath(prefix, key), type, defaultValue);
    }

    @Override
    public Object get(KP key, long timeout, TimeUnit unit) {
        // Timed lookups pass the timeout and unit through unchanged; any waiting happens in the
        // master.
        return master.get(buildPath(prefix, key), timeout, unit);
    }

    @Override
    public Object get(KP key, Object defaultValue, long timeout, TimeUnit unit) {
        return master.get(buildPath(prefix, key), defaultValue, timeout, unit);
    }

    @Override
    public <T> T get(KP key, Class<T> type, long timeout, TimeUnit unit) {
        return master.get(buildPath(prefix, key), type, timeout, unit);
    }
    
    @Override
    public <T> T get(KP key, Class<T> type, T defaultValue, long timeout,
            TimeUnit unit) {
        return master.get(buildPath(prefix, key), type, defaultValue, timeout, unit);
    }

    @Override
    public void cook(KP key, Callable<?> callable) {
        // cook, cooking and cancel all forward under the same joined key, so they address the same
        // master entry as calls made on the master with the full key.
        master.cook(buildPath(prefix, key), callable);
    }

    @Override
    public void cook(KP key, Callable<?> callable, long delay,
            TimeUnit timeUnit) {
        master.cook(buildPath(prefix, key), callable, delay, timeUnit);        
    }

    @Override
    public void cooking(KP key, Future<?> future) {
        master.cooking(buildPath(prefix, key), future);
    }

    @Override
    public void cancel(KP key) {
        master.cancel(buildPath(prefix, key));
    }

    @Override
    public void cancelAll() {
        // Cancellation is scoped to the prefix by the master's subset, not applied to the whole
        // master.
        master.subset(prefix).cancelAll();
    }

    @Override
    public <T> T getAdapter(Class<T> targetType, Context context) {
        // The adapter is built by the master's subset, so adapter property names resolve under
        // this prefix.
        return master.subset(prefix).getAdapter(targetType, context); 
    }

    @Override
    public Set<KP> keySet() {
        return master.subset(prefix).keySet();
    }

    @Override
    public PropertySet<KP> subset(KP prefix) {
        // The parameter hides the field, so this.prefix is the view's own prefix: a view on p
        // asked for subset q returns master.subset(buildPath(p, q)).
        return master.subset(buildPath(this.prefix, prefix));
    }

    @Override
    public void remove(KP key) {
        master.remove(buildPath(prefix, key));
    }

    @Override
    public void mount(KP prefix, PropertySet<KP> source) {
        // The mount point is joined the same way, so the source appears under this view's prefix
        // in the master.
        master.mount(buildPath(this.prefix, prefix), source);
    }

    @Override
    public void unmount(KP prefix) {
        master.unmount(buildPath(this.prefix, prefix));
    }

    @Override
    public void setAll(PropertySet<KP> source) {
        // Copying targets the master's subset, so the source's keys land under this prefix.
        master.subset(prefix).setAll(source); 
    }

    @Override
    public void set(KP key, Object value) {
        master.set(buildPath(prefix, key), value); 
    }

    @Override
    public void setInvocable(KP key, Invocable<PropertySet<KP>,?,KP,?> invocable) {
        // The invocable is registered in the master under the full joined key.
        master.setInvocable(buildPath(prefix, key), invocable); 
    }

    @Override
    public void lazy(KP key, Callable<?> callable) {
        master.lazy(buildPath(prefix, key), callable); 
    }

    @Override
    public Object invoke(KP key, Object... args) {
        return master.invoke(buildPath(prefix, key), args); 
    }

    @Override
    public Object shadowInvoke(KP key, Object... args) {
        // Shadow operations are forwarded just like their plain counterparts; the master decides
        // how a shadow lookup differs from a normal one.
        return master.shadowInvoke(buildPath(prefix, key), args);
    }

    @Override
    public Object shadowGet(KP key) {
        return master.shadowGet(buildPath(prefix, key));
    }

    @Override
    public Object shadowGet(KP key, Object defaultValue) {
        return master.shadowGet(buildPath(prefix, key), defaultValue);
    }

    @Override
    public <T> T shadowGet(KP key, Class<T> type) {
        return master.shadowGet(buildPath(prefix, key), type);
    }

    @Override
    public <T> T shadowGet(KP key, Class<T> type, T defaultValue) {
        return master.shadowGet(buildPath(prefix, key), type, defaultValue);
    }

    @Override
    public Object shadowGet(KP key, long timeout, TimeUnit unit) {
        return master.shadowGet(buildPath(prefix, key), timeout, unit);
    }

    @Override
    public Object shadowGet(KP key, Object defaultValue, long timeout,
            TimeUnit unit) {
        return master.shadowGet(buildPath(prefix, key), defaultValue, timeout, unit);
    }

    @Override
    public <T> T shadowGet(KP key, Class<T> type, long timeout, TimeUnit unit) {
        return master.shadowGet(buildPath(prefix, key), type, timeout, unit);
    }

    @Override
    public <T> T shadowGet(KP key, Class<T> type, T defaultValue,
            long timeout, TimeUnit unit) {
        return master.shadowGet(buildPath(prefix, key), type, defaultValue, timeout, unit);
    }
}
