/*
 * Marks a compiled Java expression with a Boolean result as a Predicate, reusing JavaExtractor's
 * evaluation, comparison and mapping.
 */
package com.draterel.extract.java;

import com.draterel.extract.Predicate;

import java.util.concurrent.TimeUnit;

class JavaPredicate<T,C> extends JavaExtractor<T, Boolean, C> implements Predicate<T, C> {

	public JavaPredicate(
			double initialCost, 
			TimeUnit costUnit, 
			Params<T, C> params, 
			ClassLoader classLoader) {
		super(initialCost, costUnit, params, Boolean.class, classLoader);
	}
	
}
