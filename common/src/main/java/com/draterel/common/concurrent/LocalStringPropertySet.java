/*
 * A string-keyed property set that joins and splits paths with a separator ("/" by default) and
 * supplies the path building, tokenizing, interface adapters, value versioning, child creation and
 * read/write lock its base class calls for. Children made by newInstance share this set's lock,
 * separator, loader, converter and executor, and see each shadow through a StringSubSet rooted at
 * the child's key. version hands out unchanged any class named in a META-INF/services file for
 * Immutable or annotated Immutable, and versions other values through a Versionable conversion or
 * a public clone.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.Converter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LocalStringPropertySet extends LocalAbstractPropertySet<String,String> {
    
    private static final String SETTER_PREFIX = "set";
    /**
     * The prefix lengths are used to cut "get" or "set" off accessor names in getAdapter.
     */
    private static final int SETTER_PREFIX_LENGTH = SETTER_PREFIX.length();
    
    private static final String GETTER_PREFIX = "get";
    private static final int GETTER_PREFIX_LENGTH = GETTER_PREFIX.length();
    
    private String separator;
    private ClassLoader classLoader;
    private ReadWriteLock lock;
    /**
     * Filled once in the constructor and only read afterwards, by version.
     */
    private Set<String> immutableClasses = new HashSet<>();

    public LocalStringPropertySet(ExecutorService executorService, Converter converter, Context context, ClassLoader classLoader, PropertySet<String>... chain) {
        this(executorService, converter, context, "/", classLoader, chain);
    }

    public LocalStringPropertySet(ExecutorService executorService, Converter converter, Context context, String separator, ClassLoader classLoader, PropertySet<String>... chain) {
        // Each top-level set gets a fresh lock; newInstance passes the existing one down instead.
        this(executorService, converter, context, separator, classLoader, new ReentrantReadWriteLock(), chain);
    }

    protected LocalStringPropertySet(ExecutorService executorService, Converter converter, Context context, String separator, ClassLoader classLoader, ReadWriteLock lock, PropertySet<String>... chain) {
        super(executorService, converter, context, chain);
        this.separator = separator;
        // A null loader falls back to this class's own loader, which is then used both for the
        // service files and for adapter proxies.
        this.classLoader = classLoader==null ? getClass().getClassLoader() : classLoader;
        
        try {
            // Every resource with this name visible to the loader is read, and each trimmed line
            // is taken as a fully qualified class name, so a line " com.x.Money " adds
            // com.x.Money.
            Enumeration<URL> immutableResources = this.classLoader.getResources("META-INF/services/"+Immutable.class.getName());
            while (immutableResources.hasMoreElements()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(immutableResources.nextElement().openStream()))) {
                    String l;
                    while ((l=br.readLine())!=null) {
                        immutableClasses.add(l.trim());
                    }
                }
            }
        } catch (IOException e) {
            // Any read failure aborts construction.
            throw new PropertySetException("Cannot load list of immutable classes: "+e, e);
        }
        
        this.lock = lock;
        
    }

    @Override
    protected String buildPath(int startIdx, Object... elements) {
        // Joins elements from startIdx on with a separator only between them: with "/", startIdx 1
        // over ("x","a","b") gives "a/b", and startIdx at or past the end gives "".
        StringBuilder sb = new StringBuilder();
        for (int i=startIdx; i<elements.length; ++i) {
            if (i>startIdx) {
                sb.append(separator);
            } 
            sb.append(elements[i]);            
        }
        return sb.toString();
    }

    @Override
    protected String buildPath(String prefix, Object... elements) {
        // Here every element is preceded by a separator: prefix "p" with ("a","b") gives "p/a/b",
        // and no elements leave the prefix unchanged.
        StringBuilder sb = new StringBuilder(prefix);
        for (int i=0; i<elements.length; ++i) {
            sb.append(separator);
            sb.append(elements[i]);            
        }
        return sb.toString();
    }

    @Override
    protected String buildPath(String prefix, String suffix) {
        return prefix+separator+suffix;
    }

    @Override
    protected String[] tokenize(String path) {
        List<String> ret = new ArrayList<>();
        // Empty segments between separators are kept, but a trailing one is dropped: "a//b/"
        // splits into "a", then "" from "/b/", then "b", leaving "" which is not added, so the
        // result is [a, "", b]; a leading separator gives a leading "".
        for (int idx = path.indexOf(separator); idx!=-1; idx = path.indexOf(separator)) {
            ret.add(path.substring(0, idx));
            path = path.substring(idx+separator.length());
        }
        if (!path.isEmpty()) {
            ret.add(path);
        }
        return ret.toArray(new String[ret.size()]);
    }
    
    /**
     * Getters and setter are invoked by encoding names.
     * setFoo/getFoo - foo 
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapter(final Class<T> targetType, final Context context) {    
        // Only interfaces can be proxied; any other target type gets null.
        if (targetType.isInterface()) {
            InvocationHandler invocationHandler = new InvocationHandler() {                
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only methods declared by targetType itself map to properties; any other
                    // method, such as those of Object, is invoked reflectively on this property
                    // set.
                    if (method.getDeclaringClass().equals(targetType)) {
                        Class<?>[] parameterTypes = method.getParameterTypes();
                        Class<?> returnType = method.getReturnType();
                        String name = method.getName();
                        if (name.startsWith(GETTER_PREFIX) &&
                                name.length() > GETTER_PREFIX.length() &&
                                parameterTypes.length == 0 && 
                                !void.class.equals(returnType)) {
                            // The property name is the getter name minus "get" with its first
                            // letter lowercased: getFooBar gives fooBar and getX gives x.
                            String firstChar = name.substring(GETTER_PREFIX_LENGTH, GETTER_PREFIX_LENGTH+1).toLowerCase();
                            String pName = name.length()>GETTER_PREFIX.length()+1 ? firstChar+name.substring(GETTER_PREFIX.length()+1) : firstChar;
                            Object ret = LocalStringPropertySet.this.get(pName, returnType);
                            // For a primitive return type isInstance is false even for the
                            // matching wrapper, so such results always go through the converter.
                            if (ret!=null && !returnType.isInstance(ret)) {
                                Object cRet = converter.convert(ret, returnType, context);
                                if (cRet==null) {
                                    // A null conversion result counts as failure rather than being
                                    // returned as null.
                                    throw new PropertySetException("Cannot convert from "+ret+" to "+returnType);
                                }
                                return cRet;
                            }
                            return ret;
                        } else if (name.startsWith(SETTER_PREFIX) &&
                                name.length() > SETTER_PREFIX.length() &&
                                parameterTypes.length == 1 && 
                                void.class.equals(returnType)) {
                            String firstChar = name.substring(SETTER_PREFIX_LENGTH, SETTER_PREFIX_LENGTH+1).toLowerCase();
                            String pName = name.length()>SETTER_PREFIX.length()+1 ? firstChar+name.substring(SETTER_PREFIX.length()+1) : firstChar;
                            // A one-argument void setter stores its argument, so setFoo(v) becomes
                            // set("foo", v).
                            LocalStringPropertySet.this.set(pName, args[0]);
                            return null;
                        }
                        // Any other declared method invokes the property named by the whole method
                        // name with the call's arguments, and its result is converted like a
                        // getter's.
                        Object ret = LocalStringPropertySet.this.invoke(name, args);
                        if (ret!=null && !returnType.isInstance(ret)) {
                            Object cRet = converter.convert(ret, returnType, context);
                            if (cRet==null) {
                                throw new PropertySetException("Cannot convert from "+ret+" to "+returnType);
                            }
                            return cRet;
                        }
                        return ret;
                    }
                    return method.invoke(LocalStringPropertySet.this, args);
                }
            };
            return (T) Proxy.newProxyInstance(classLoader, new Class[] { targetType }, invocationHandler);        
        }
        
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T version(T source) {
        // The checks run in a fixed order: null, listed immutable class, Immutable annotation,
        // Versionable conversion, public clone, and finally the same object.
        if (source==null) {
            return source;
        }
        Class<? extends Object> sourceClass = source.getClass();
        if (immutableClasses.contains(sourceClass.getName())) {
            return source;
        }
        if (sourceClass.getAnnotation(Immutable.class)!=null) {
            return source;
        }
        Versionable<T> v = converter.convert(source, Versionable.class, context );
        if (v!=null) {
            return v.createVersion();
        }
        if (source instanceof Cloneable) {
            try {
                // getMethod finds only a public clone, so a Cloneable class that leaves Object's
                // protected clone in place fails here with a PropertySetException.
                return (T) sourceClass.getMethod("clone").invoke(source);
            } catch (Exception e) {
                throw new PropertySetException("Cannot version "+source+" by cloning", e);
            } 
        }
        return source;    
    }
    
    @Override
    protected AbstractPropertySet<String, String> newInstance(String key) {
        @SuppressWarnings("unchecked")
        PropertySet<String>[] subChain = Arrays.copyOf(shadows, shadows.length);
        for (int i=0; i<subChain.length; ++i) {
            subChain[i] = shadows[i]==null ? null : new StringSubSet(shadows[i], key, separator);
        }        
        // The child gets this set's lock object, so a set and all its children lock together.
        return new LocalStringPropertySet(executorService, converter, context, separator, classLoader, lock, subChain);
    }

    @Override
    public Lock readLock() {
        // Every set derived through newInstance returns locks from the same ReadWriteLock.
        return lock.readLock();
    }

    @Override
    public Lock writeLock() {
        return lock.writeLock();
    }

}
