package com.draterel.common;

/**
 * Visits a class and, depth first, its interfaces and then its superclass, so java.lang.Object
 * comes last.
 */
public class ClassHierarchyVisitable {
	private Class<?> clazz;

	public ClassHierarchyVisitable(Class<?> clazz) {
		this.clazz = clazz;
	}

	public void accept(Visitor<Class<?>> visitor) {
		accept(clazz, visitor);
	}

	private static void accept(Class<?> target, Visitor<Class<?>> visitor) {
		if (target==null || !visitor.visit(target)) {
			return;
		}
		for (Class<?> i: target.getInterfaces()) {
			accept(i, visitor);
		}
		accept(target.getSuperclass(), visitor);
	}

}
