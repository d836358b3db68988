package com.draterel.extract;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Evaluates its parts left to right, stopping at the first false part, like &&.
 */
public class And<T,C> extends CompositePredicate<T,C> {

	public And(double initialCost, TimeUnit costUnit, Collection<Predicate<T,C>> parts) {
		super(initialCost, costUnit, parts, false, false);
	}

	@Override
	protected CompositePredicate<T, C> newInstance(List<Predicate<T, C>> parts) {
		return new And<>(initialCost, costUnit, parts);
	}

}
