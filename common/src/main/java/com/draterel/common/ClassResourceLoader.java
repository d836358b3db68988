/*
 * Builds the resource lookup path for a class, walks the types that ClassHierarchyVisitable
 * reaches from it, records each as a slash-separated name in visit order, and hands that list to
 * ResourceLoaderImpl.
 */
package com.draterel.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads class related resources such as "<class-name>.properties" bundles
 * with fallback scheme based on inheritance hierarchy.
 *
 */
public class ClassResourceLoader extends ResourceLoaderImpl {			

    public static String[] inheritancePath(Class<?> clazz) {
        final List<String> accumulator = new ArrayList<>();
        new ClassHierarchyVisitable(clazz).accept(new Visitor<Class<?>>() {
            
            @Override
            public boolean visit(Class<?> target) {
                // For example, com.draterel.common.Foo becomes com/draterel/common/Foo.
                String cPath = target.getName().replace('.', '/');
                // A type reached a second time keeps its first position; the visitor answers false
                // and adds nothing.
                if (accumulator.contains(cPath)) {
                    return false;
                }
                accumulator.add(cPath);
                return true;
            }
        });
        
        return accumulator.toArray(new String[accumulator.size()]);
    }

    public ClassResourceLoader(ResourceSet resourceSet, Class<?> clazz) {
        super(resourceSet, inheritancePath(clazz));
    }

}
