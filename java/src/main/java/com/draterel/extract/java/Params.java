package com.draterel.extract.java;

import com.draterel.common.Identifiable;
import com.draterel.extract.ExtractorException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Java;
import org.codehaus.janino.Scanner;

/**
 * The parameters that an expression uses. names and types list the used parameters in the order
 * of indices, their positions in parameterNames, followed by "context" where the expression uses
 * the context.
 */
public class Params<T,C> implements Identifiable<List<Object>> {
	private static final String CONTEXT = "context";

	final Java.Atom expr;
	final String[] names;
	final Class<?>[] types;
	final Set<Integer> indices = new LinkedHashSet<>();
	/**
	 * The names that the expression uses, as Janino guesses them: a name starting upper-case is
	 * taken as a type and left out, so Math.PI is constant.
	 */
	final Set<String> topLevelNames;
	private String[] parameterNames;
	private Class<T>[] parameterTypes;
	private Class<C> contextType;

	public Params(Java.Atom expr, String[] parameterNames, Class<T>[] parameterTypes, Class<C> contextType) {
		this.expr = expr;
		this.parameterNames = parameterNames;
		this.parameterTypes = parameterTypes;
		this.contextType = contextType;
		try {
			topLevelNames = new LinkedHashSet<>(Arrays.asList(ExpressionEvaluator.guessParameterNames(new Scanner(null, new StringReader(expr.toString())))));
		} catch (CompileException | IOException e) {
			throw new ExtractorException("Cannot read the names of '"+expr+"': "+e, e);
		}
		List<String> n = new ArrayList<>();
		List<Class<?>> t = new ArrayList<>();
		for (int i=0; i<parameterNames.length; ++i) {
			if (topLevelNames.contains(parameterNames[i])) {
				indices.add(i);
				n.add(parameterNames[i]);
				t.add(parameterTypes[i]);
			}
		}
		if (isContextDependent()) {
			n.add(CONTEXT);
			t.add(contextType);
		}
		names = n.toArray(new String[n.size()]);
		types = t.toArray(new Class<?>[t.size()]);
	}

	boolean isContextDependent() {
		return topLevelNames.contains(CONTEXT);
	}

	/**
	 * The arguments for names, in their order.
	 */
	Object[] translate(T[] obj, C context) {
		Object[] ret = new Object[names.length];
		int i = 0;
		for (int idx: indices) {
			ret[i++] = obj[idx];
		}
		if (i<ret.length) {
			ret[i] = context;
		}
		return ret;
	}

	/**
	 * The same expression with each parameter index i moved to map[i], or null where an index has
	 * no place in the map.
	 */
	@SuppressWarnings("unchecked")
	Params<T,C> map(int[] map) {
		int size = 0;
		for (int idx: indices) {
			if (idx>=map.length || map[idx]<0) {
				return null;
			}
			size = Math.max(size, map[idx]+1);
		}
		String[] mappedNames = new String[size];
		Class<T>[] mappedTypes = new Class[size];
		for (int idx: indices) {
			mappedNames[map[idx]] = parameterNames[idx];
			mappedTypes[map[idx]] = parameterTypes[idx];
		}
		return new Params<>(expr, mappedNames, mappedTypes, contextType);
	}

	@Override
	public List<Object> getIdentity() {
		return Arrays.asList(expr.toString(), Arrays.asList(names), Arrays.asList(types), new ArrayList<>(indices));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Params && getIdentity().equals(((Params<?,?>) obj).getIdentity());
	}

	@Override
	public int hashCode() {
		return getIdentity().hashCode();
	}

}
