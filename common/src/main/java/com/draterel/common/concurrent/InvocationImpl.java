/*
 * Holds the arguments, property set and context handed to Invocable.invoke; of the three, only the
 * property set can be replaced after construction.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;

/**
 * The arguments and property set of one invocation.
 */
public class InvocationImpl<K> {
	private Object[] arguments;
	private PropertySet<K> propertySet;
	private Context context;

	/**
	 * Leaves arguments, property set and context all null.
	 */
	public InvocationImpl() {
	}

	public InvocationImpl(Object[] arguments, PropertySet<K> propertySet, Context context) {
		this.arguments = arguments;
		this.propertySet = propertySet;
		this.context = context;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public PropertySet<K> getPropertySet() {
		return propertySet;
	}

	public void setPropertySet(PropertySet<K> propertySet) {
		this.propertySet = propertySet;
	}

	public Context getContext() {
		return context;
	}

}
