package com.draterel.extract;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Evaluates its parts cheaper parts first, stopping at the first true part (the OR(...) macro).
 */
public class CommutativeOr<T,C> extends CompositePredicate<T,C> {

	public CommutativeOr(double initialCost, TimeUnit costUnit, Collection<Predicate<T,C>> parts) {
		super(initialCost, costUnit, parts, true, true);
	}

	@Override
	protected CompositePredicate<T, C> newInstance(List<Predicate<T, C>> parts) {
		return new CommutativeOr<>(initialCost, costUnit, parts);
	}

}
