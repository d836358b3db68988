package com.draterel.extract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Predicate over parts that stops at the first part whose value decides the result: false for
 * an And, true for an Or. A commutative one evaluates cheaper parts first.
 */
public abstract class CompositePredicate<T,C> extends ExtractorBase<T,Boolean,C> implements Predicate<T,C> {
	protected List<Predicate<T,C>> parts;
	private boolean decisive;
	private boolean commutative;

	protected CompositePredicate(double initialCost, TimeUnit costUnit, Collection<Predicate<T,C>> parts, boolean decisive, boolean commutative) {
		super(initialCost, costUnit);
		this.parts = new ArrayList<>(parts);
		this.decisive = decisive;
		this.commutative = commutative;
	}

	/**
	 * A predicate of this class with the same cost over the parts.
	 */
	protected abstract CompositePredicate<T,C> newInstance(List<Predicate<T,C>> parts);

	@Override
	protected Boolean extractInternal(C context, Map<C, Map<Extractor<T, ? super Boolean, C>, ? super Boolean>> cache, T... obj) {
		List<Predicate<T,C>> order = parts;
		if (commutative) {
			order = new ArrayList<>(parts);
			order.sort(Comparator.comparingDouble(Predicate::getCost));
		}
		for (Predicate<T,C> part: order) {
			if (part.extract(context, cache, obj)==decisive) {
				return decisive;
			}
		}
		return !decisive;
	}

	@Override
	protected Collection<? extends Extractor<T, ?, C>> operands() {
		return parts;
	}

	private Predicate<T,C> constant(boolean value) {
		return value ? True.<T,C>getInstance() : False.<T,C>getInstance();
	}

	/**
	 * Normalizes the parts, flattens parts of this class, drops parts that cannot change the
	 * result and repeats of an earlier part. Gives the decisive constant where a part is one, the
	 * sole part where one is left, and the other constant where none is.
	 */
	@SuppressWarnings("unchecked")
	public <E extends Extractor<T,?,C>> E normalize() {
		List<Predicate<T,C>> ret = new ArrayList<>();
		if (collect(parts, ret)) {
			return (E) constant(decisive);
		}
		if (ret.isEmpty()) {
			return (E) constant(!decisive);
		}
		return (E) (ret.size()==1 ? ret.get(0) : newInstance(ret));
	}

	/**
	 * Adds the normalized parts to ret. Returns true where one of them is the decisive constant.
	 */
	private boolean collect(Collection<Predicate<T,C>> source, List<Predicate<T,C>> ret) {
		for (Predicate<T,C> part: source) {
			if (part instanceof CompositePredicate) {
				part = ((CompositePredicate<T,C>) part).normalize();
			}
			if (part.getClass()==getClass()) {
				if (collect(((CompositePredicate<T,C>) part).parts, ret)) {
					return true;
				}
			} else if (part==constant(decisive)) {
				return true;
			} else if (part!=constant(!decisive) && !contains(ret, part)) {
				ret.add(part);
			}
		}
		return false;
	}

	private static <T,C> boolean contains(List<Predicate<T,C>> parts, Predicate<T,C> part) {
		for (Predicate<T,C> p: parts) {
			if (p.compareTo(part)==ComparisonResult.EQUAL_NM) {
				return true;
			}
		}
		return false;
	}

}
