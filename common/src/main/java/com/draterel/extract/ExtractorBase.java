/*
 * extract answers from the per-context cache when it can, otherwise calls the subclass's
 * extractInternal, timing the run when a cost unit is set, and stores the result.
 * isContextDependent and parameterIndices combine the answers of operands(), which by default is
 * empty, so an extractor with no operands reports neither unless it overrides them. compareTo
 * defaults to identity; subclasses build structural equality on sameOperands.
 */
package com.draterel.extract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Caches values per context and keeps the cost. Where costUnit is set, each run is timed and the
 * cost is the average time in that unit; otherwise it is initialCost.
 */
public abstract class ExtractorBase<T,V,C> implements Extractor<T,V,C> {
	protected double initialCost;
	protected TimeUnit costUnit;
	/**
	 * Atomic counters let concurrent extracts add their timings without a lock.
	 */
	private AtomicLong runs = new AtomicLong();
	private AtomicLong nanos = new AtomicLong();

	protected ExtractorBase(double initialCost, TimeUnit costUnit) {
		this.initialCost = initialCost;
		this.costUnit = costUnit;
	}

	protected abstract V extractInternal(C context, Map<C, Map<Extractor<T, ? super V, C>, ? super V>> cache, T... obj);

	/**
	 * The extractors whose values this one is computed from.
	 */
	protected Collection<? extends Extractor<T,?,C>> operands() {
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public V extract(C context, Map<C, Map<Extractor<T, ? super V, C>, ? super V>> cache, T... obj) {
		Map<Extractor<T, ? super V, C>, ? super V> values = null;
		// A null cache turns caching off: nothing is looked up or stored.
		if (cache!=null) {
			values = cache.get(context);
			if (values==null) {
				// The map for this context is put in the cache before extractInternal runs, so
				// operands that receive the same cache use this map.
				values = new HashMap<>();
				cache.put(context, values);
			} else if (values.containsKey(this)) {
				return (V) values.get(this);
			}
		}
		V ret;
		if (costUnit==null) {
			ret = extractInternal(context, cache, obj);
		} else {
			long start = System.nanoTime();
			ret = extractInternal(context, cache, obj);
			nanos.addAndGet(System.nanoTime()-start);
			runs.incrementAndGet();
		}
		if (values!=null) {
			values.put(this, ret);
		}
		return ret;
	}

	@Override
	public boolean isContextDependent() {
		for (Extractor<T,?,C> operand: operands()) {
			if (operand.isContextDependent()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<Integer> parameterIndices() {
		Set<Integer> ret = new TreeSet<>();
		for (Extractor<T,?,C> operand: operands()) {
			ret.addAll(operand.parameterIndices());
		}
		return ret;
	}

	@Override
	public double getCost() {
		long n = runs.get();
		// Average time per run in costUnit, e.g. 3 runs taking 6,000,000 ns in all with
		// MILLISECONDS give 6,000,000 / 3 / 1,000,000 = 2.0.
		return costUnit==null || n==0 ? initialCost : (double) nanos.get() / n / costUnit.toNanos(1);
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, V, C> other) {
		return this==other ? ComparisonResult.EQUAL_NM : ComparisonResult.NOT_EQUAL_NM;
	}

	/**
	 * True where other is of this class and its operands compare EQUAL_NM to these, in order.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected boolean sameOperands(Extractor<T, V, C> other) {
		if (other==null || other.getClass()!=getClass()) {
			return false;
		}
		// The cast holds because the classes were found equal above.
		Iterator<? extends Extractor<T,?,C>> others = ((ExtractorBase<T,V,C>) other).operands().iterator();
		for (Extractor operand: operands()) {
			if (!others.hasNext() || operand.compareTo(others.next())!=ComparisonResult.EQUAL_NM) {
				return false;
			}
		}
		// Fails where other has more operands than this one.
		return !others.hasNext();
	}

}
