package com.draterel.extract;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Evaluates its parts left to right, stopping at the first true part, like ||.
 */
public class Or<T,C> extends CompositePredicate<T,C> {

	public Or(double initialCost, TimeUnit costUnit, Collection<Predicate<T,C>> parts) {
		super(initialCost, costUnit, parts, true, false);
	}

	@Override
	protected CompositePredicate<T, C> newInstance(List<Predicate<T, C>> parts) {
		return new Or<>(initialCost, costUnit, parts);
	}

}
