/*
 * Keeps values, subsets and mounted sets in three separate HashMaps keyed by a key element of type
 * KE, and hands them to AbstractPropertySet through its three store getters, while the shadows go
 * straight to the superclass.
 */
package com.draterel.common.concurrent;

import com.draterel.common.Context;
import com.draterel.convert.Converter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Property set held in memory. The maps are guarded by the set's read/write lock.
 */
public abstract class LocalAbstractPropertySet<KP,KE> extends AbstractPropertySet<KP,KE> {
	private Map<KE,Object> valueStore = new HashMap<>();
	private Map<KE,AbstractPropertySet<KP,KE>> subSetStore = new HashMap<>();
	private Map<KE,PropertySet<KP>> mounts = new HashMap<>();

	@SafeVarargs
	protected LocalAbstractPropertySet(ExecutorService executorService, Converter converter, Context context, PropertySet<KP>... shadows) {
		super(executorService, converter, context, shadows);
	}

	/**
	 * Returns the live map, so changes made through it by the superclass are stored here directly.
	 */
	@Override
	protected Map<KE, Object> getValueStore() {
		return valueStore;
	}

	@Override
	protected Map<KE, AbstractPropertySet<KP, KE>> getSubSetStore() {
		return subSetStore;
	}

	@Override
	protected Map<KE, PropertySet<KP>> getMounts() {
		return mounts;
	}

}
