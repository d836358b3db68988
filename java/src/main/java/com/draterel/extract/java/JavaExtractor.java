/*
 * Evaluates one Java expression, compiled with Janino, against parameter objects and a context,
 * and presents it as an extractor that can be compared, remapped to new parameter positions and
 * listed by parameter. The expression text, names, types and parameter indices all come from the
 * shared Params object. A compiled evaluator is built lazily from those values for each thread.
 * Comparison and hashing both use the class loader, params and value type, and ignore cost.
 */
package com.draterel.extract.java;

import com.draterel.common.Identifiable;
import com.draterel.extract.ComparisonResult;
import com.draterel.extract.Extractor;
import com.draterel.extract.ExtractorBase;
import com.draterel.extract.ExtractorException;
import com.draterel.extract.Mappable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ExpressionEvaluator;

public class JavaExtractor<T,V,C> extends ExtractorBase<T,V,C> implements Extractor<T,V,C>, Mappable<T, V, C>, Identifiable<List<Object>> {

	private Params<T,C> params;
	private Class<V> valueType;
	private ClassLoader classLoader;
	
	public JavaExtractor(
			double initialCost, 
			TimeUnit costUnit,
			Params<T,C> params,
			Class<V> valueType,
			ClassLoader classLoader) {
		super(initialCost, costUnit);
		this.params=params;
		this.valueType=valueType;
		this.classLoader = classLoader;
	}
		
	/**
	 * Holds one compiled evaluator per thread, so evaluator instances are never shared between
	 * threads. Compilation happens on a thread's first get, not in the constructor, so a compile
	 * error in the expression surfaces as an ExtractorException on the first evaluation in each
	 * thread.
	 */
	private ThreadLocal<ExpressionEvaluator> eetl=new ThreadLocal<ExpressionEvaluator>() {
		
		protected ExpressionEvaluator initialValue() {
			try {
				return new ExpressionEvaluator(
						params.expr.toString(), 
						valueType, 
						params.names, 
						params.types);
			} catch (CompileException e) {
				throw new ExtractorException("Compile exception in code '"+params.expr+"': "+e, e);
			}
		}
	};

	@Override
	protected V extractInternal(C context, Map<C, Map<Extractor<T, ? super V, C>, ? super V>> cache, T... obj) {
		// Params reorders and converts the parameter values into evaluator arguments; the cache
		// argument is not consulted here. Any failure during evaluation is rethrown as an
		// ExtractorException that carries the expression text.
		Object[] args=params.translate(obj, context);
		try {
			return (V) eetl.get().evaluate(args);
		} catch (Exception e) {
			throw new ExtractorException("Invocation exception in code '"+params.expr+"': "+e, e);
		}
	}

	@Override
	public boolean isContextDependent() {
		return params.isContextDependent();
	}

	@Override
	public Set<Integer> parameterIndices() {
		return params.indices;
	}
		
	public String toString() {
		return getClass().getName()+
				"(code: '"+
				params.expr+
				"', parameter indices "+
				parameterIndices()+
				", cost: "+
				getCost()+
				")";
	}
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((classLoader == null) ? 0 : classLoader.hashCode());
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		result = prime * result + ((valueType == null) ? 0 : valueType.hashCode());
		return result;
	}

	@Override
	public ComparisonResult compareTo(Extractor<T, V, C> obj) {
		// Two JavaExtractors compare EQUAL_NM when class loader, params and value type all match,
		// which are the same three fields hashCode uses; cost plays no part. An object of any
		// other class, including a JavaPredicate compared with a plain JavaExtractor, goes to the
		// base class comparison.
		if (this == obj) {
			return ComparisonResult.EQUAL_NM;
		}
		if (obj == null) {
			return ComparisonResult.NOT_EQUAL_NM;
		}
		if (getClass() != obj.getClass()) {
			return super.compareTo(obj);
		}
		JavaExtractor other = (JavaExtractor) obj;
		if (classLoader == null) {
			if (other.classLoader != null) {
				return ComparisonResult.NOT_EQUAL_NM;
			}
		} else if (!classLoader.equals(other.classLoader)) {
			return ComparisonResult.NOT_EQUAL_NM;
		}
		
		if (params == null) {
			if (other.params != null) {
				return ComparisonResult.NOT_EQUAL_NM;
			}
		} else  if (!params.equals(other.params)) {
			return ComparisonResult.NOT_EQUAL_NM;
		}
		if (valueType == null) {
			if (other.valueType != null) {
				return ComparisonResult.NOT_EQUAL_NM;
			}
		} else if (!valueType.equals(other.valueType)) {
			return ComparisonResult.NOT_EQUAL_NM;
		}
		return ComparisonResult.EQUAL_NM;		
	}

	@Override
	public Extractor<T, V, C> map(int[] map) {
		// An identity mapping returns this instance unchanged, and a null from params.map makes
		// the whole result null. A JavaPredicate is rebuilt as a JavaPredicate, so the mapped
		// result still implements Predicate; cost and class loader carry over.
		if (ComparisonResult.isOneToOneMapping(map)) {
			return this;
		}
		Params<T,C> newParams = params.map(map);
		if (newParams==null) {
			return null;
		}
		if (this instanceof JavaPredicate) {
			return (Extractor<T, V, C>) new JavaPredicate<T,C>(initialCost, costUnit, newParams, classLoader);
		}
		return new JavaExtractor<T,V,C>(initialCost, costUnit, newParams, valueType, classLoader);
	}

	@Override
	public List<Object> getIdentity() {
		return params.getIdentity();
	}
	
	public Iterable<Parameter> getParameters() {
		Collection<Parameter> ret = new ArrayList<>();				
		// Position i pairs the i-th name and type with the i-th index in the set's iteration
		// order, so the set must hold at least as many entries as there are names, in matching
		// order.
		Integer[] ia = params.indices.toArray(new Integer[params.indices.size()]);
		for (int i=0; i<params.names.length; ++i) {
			class ParameterImpl implements Parameter {
				
				private int idx;

				public ParameterImpl(int idx) {
					this.idx=idx;
				}

				@Override
				public int getIndex() {					
					return ia[idx];
				}

				@Override
				public Class<?> getType() {
					return params.types[idx];
				}

				@Override
				public String getName() {
					return params.names[idx];
				}

				@Override
				public String toString() {
					return "Parameter[idx="+idx+", type="+getType()+", name="+getName()+"]";
				}				
			}
			
			ret.add(new ParameterImpl(i));
		}
		return Collections.unmodifiableCollection(ret);		
	}
	
	public String getExpression() {
		return params.expr.toString();
	}
	
	public static interface Parameter {
		
		int getIndex();
		
		Class<?> getType();
		
		String getName();
		
	}

}
