package com.draterel.extract;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Evaluates its parts cheaper parts first, stopping at the first false part (the AND(...) macro).
 */
public class CommutativeAnd<T,C> extends CompositePredicate<T,C> {

	public CommutativeAnd(double initialCost, TimeUnit costUnit, Collection<Predicate<T,C>> parts) {
		super(initialCost, costUnit, parts, false, true);
	}

	@Override
	protected CompositePredicate<T, C> newInstance(List<Predicate<T, C>> parts) {
		return new CommutativeAnd<>(initialCost, costUnit, parts);
	}

}
