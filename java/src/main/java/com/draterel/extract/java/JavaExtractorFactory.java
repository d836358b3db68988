/*
 * Turns a Java expression string into a tree of extractors and predicates. Janino parses the text,
 * and a recursive builder maps arithmetic, comparisons, '&&', '||', instanceof, equals calls,
 * literals and the AND, OR and COST macros onto dedicated node types. Anything else is compiled
 * whole as a JavaExtractor or JavaPredicate. Chains of the same logical operator are flattened
 * into one list by passing a shared collector down the recursion. Composite predicate results are
 * normalized before they are returned, and only the language "java" is handled.
 */
package com.draterel.extract.java;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.draterel.extract.Add;
import com.draterel.extract.And;
import com.draterel.extract.CommutativeAnd;
import com.draterel.extract.CommutativeOr;
import com.draterel.extract.CompositePredicate;
import com.draterel.extract.Constant;
import com.draterel.extract.Divide;
import com.draterel.extract.Equal;
import com.draterel.extract.Extractor;
import com.draterel.extract.ExtractorException;
import com.draterel.extract.ExtractorFactory;
import com.draterel.extract.ExtractorUtil;
import com.draterel.extract.False;
import com.draterel.extract.GreaterEqual;
import com.draterel.extract.GreaterThan;
import com.draterel.extract.InstanceOfPredicate;
import com.draterel.extract.LessEqual;
import com.draterel.extract.LessThan;
import com.draterel.extract.Multiply;
import com.draterel.extract.Not;
import com.draterel.extract.NotEqual;
import com.draterel.extract.Or;
import com.draterel.extract.Predicate;
import com.draterel.extract.Subtract;
import com.draterel.extract.True;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Java;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;

public class JavaExtractorFactory implements ExtractorFactory {

	private static final String LOGICAL_OR = "||";
	private static final String LOGICAL_AND = "&&";

	private static final String COMMUTATIVE_AND_MACRO="AND";
	private static final String COMMUTATIVE_OR_MACRO="OR";
	private static final String COST_MACRO="COST";
			
	@Override
	public <T,V,C> Extractor<T, V, C> createExtractor(
			String language, String code,
			String[] parameterNames,
			Class<T>[] parameterTypes,
			Class<V> valueType,
			Class<C> contextType,
			ClassLoader classLoader) {
		if ("java".equals(language)) {
			try {			
				// The "Expression " string is the source name the Scanner reports, while the code
				// itself is read from the StringReader. ExtractorException passes through
				// unwrapped so it is not nested; every other parse, class lookup or compile
				// failure is wrapped with the code text. Other languages yield null.
				Parser jnp = new Parser(new Scanner("Expression " + code, new StringReader(code)));												
				Java.Atom expr = jnp.parseExpression();
				Extractor<T,V,C> ret = createExtractor(0, null, expr, parameterNames, parameterTypes, valueType, contextType, classLoader, null, null);				
				if (!(ret instanceof CompositePredicate)) {
					return ret;
				}
				return ((CompositePredicate<T,C>) ret).normalize();
			} catch (ExtractorException e) {
				throw e;
			} catch (Exception e) {
				throw new ExtractorException("Error creating Java extractor for code '"+code+"': "+e, e);				
			}
		}
		return null;
	}
	
	@Override
	public <T, C> Predicate<T, C> createPredicate(
			String language, 
			String code,
			String[] parameterNames,
			Class<T>[] parameterTypes, 
			Class<C> contextType,
			ClassLoader classLoader) {
		if ("java".equals(language)) {
			try {			
				Parser jnp = new Parser(new Scanner("Expression " + code, new StringReader(code)));												
				Java.Atom expr = jnp.parseExpression();
				// The value type is forced to Boolean, so fallback leaves become JavaPredicates. A
				// result that is not a CompositePredicate goes through ExtractorUtil.wrap to
				// obtain the Predicate return type.
				Extractor<T,Boolean,C> ret = createExtractor(0, null, expr, parameterNames, parameterTypes, Boolean.class, contextType, classLoader, null, null);				
				if (ret instanceof CompositePredicate) {
					return ((CompositePredicate<T,C>) ret).normalize();
				}
				return ExtractorUtil.wrap(ret);
			} catch (ExtractorException e) {
				throw e;
			} catch (Exception e) {
				throw new ExtractorException("Error creating Java extractor for code '"+code+"': "+e, e);				
			}
		}
		return null;
	}

	/**
	 * Builds the extractor for one AST node and recurses into subexpressions. initialCost and
	 * costUnit apply only to the node built here, since operand calls mostly pass 0 and null. With
	 * a non-null collector, predicates are added to it through compose and null is returned.
	 * collectorType names the operator that owns the collector, so a child with the same operator
	 * appends to it instead of starting a new list.
	 */
	private <T, V, C> Extractor<T, V, C> createExtractor(
			double initialCost,
			TimeUnit costUnit,
			Java.Atom expr, 
			String[] parameterNames,
			Class<T>[] parameterTypes, 
			Class<V> valueType,
			Class<C> contextType,
			ClassLoader classLoader,
			Collection<Predicate<T,C>> collector, Class<?> collectorType) throws RecognitionException, TokenStreamException, ClassNotFoundException, CompileException, InvocationTargetException {
				
		Params<T, C> params = new Params<>(expr,  parameterNames, parameterTypes, contextType);
				
		Class<V> objectType = (Class<V>) Object.class;		
		Class<V> numberType = (Class<V>) Number.class;		
		
		// With no top-level names, the expression is first tried as a constant. For example, "2 *
		// 3" reaching here becomes Constant(6), and "1 < 2" becomes True. If evaluation fails, the
		// node is analysed structurally below.
		if (params.topLevelNames.isEmpty()) {
			try {
				ExpressionEvaluator eval = new ExpressionEvaluator(expr.toString(), Object.class, new String[0], new Class[0]);
				Object val = eval.evaluate(new Object[0]);
				if (Boolean.TRUE.equals(val)) {				
					return compose(True.getInstance(), collector);
				}
				if (Boolean.FALSE.equals(val)) {				
					return compose(False.getInstance(), collector);
				}
				
				return new Constant<>((V) val);
			} catch (Exception e) {
				// Ignored, will be resolved on invocation.
			}
		}
		
		// Parentheses are unwrapped with the same cost and collector, so "(a || b) || c" flattens
		// exactly as "a || b || c" does.
		if (expr instanceof Java.ParenthesizedExpression) {
			return createExtractor(initialCost, costUnit, ((Java.ParenthesizedExpression) expr).value, parameterNames, parameterTypes, valueType, contextType, classLoader, collector, collectorType);
		}
		
		if (expr instanceof Java.BinaryOperation) {
			Java.BinaryOperation bo = (Java.BinaryOperation) expr;
			if ("*".equals(bo.op)) {
				// Arithmetic operands are built with value type Number, zero cost and no
				// collector. The "+" case below uses Object instead, so its operands are not
				// limited to numbers.
				Extractor<T, Number, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, Number.class, contextType, classLoader, null, null);
				Extractor<T, Number, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, Number.class, contextType, classLoader, null, null);
				return (Extractor<T, V, C>) new Multiply<>(initialCost, costUnit, leftExtractor, rightExtractor);
			}
			if ("/".equals(bo.op)) {
				Extractor<T, Number, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, Number.class, contextType, classLoader, null, null);
				Extractor<T, Number, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, Number.class, contextType, classLoader, null, null);
				return (Extractor<T, V, C>) new Divide<>(initialCost, costUnit, leftExtractor, rightExtractor);
			}
			if ("-".equals(bo.op)) {
				Extractor<T, Number, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, Number.class, contextType, classLoader, null, null);
				Extractor<T, Number, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, Number.class, contextType, classLoader, null, null);
				return (Extractor<T, V, C>) new Subtract<>(initialCost, costUnit, leftExtractor, rightExtractor);
			}
			if ("+".equals(bo.op)) {
				Extractor<T, Object, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, Object.class, contextType, classLoader, null, null);
				Extractor<T, Object, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, Object.class, contextType, classLoader, null, null);
				return (Extractor<T, V, C>) new Add<>(initialCost, costUnit, leftExtractor, rightExtractor);
			}
			if (LOGICAL_OR.equals(bo.op)) {
				// Example: "a || b || c" parses as "(a || b) || c". The outer call creates list
				// ret. The left child sees collectorType Or, reuses ret and adds a and b; the Or
				// it builds over that same list is returned and discarded. Then c is added, giving
				// one Or over [a, b, c]. Passing null to compose when ret is the collector stops
				// an Or from adding itself to its own list.
				Collection<Predicate<T,C>> ret = Or.class.equals(collectorType) ? collector : new ArrayList<>();
				createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, valueType, contextType, classLoader, ret, Or.class);
				createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, valueType, contextType, classLoader, ret, Or.class);
				return compose(new Or<>(initialCost, costUnit, ret), ret==collector ? null : collector);
			}
			if (LOGICAL_AND.equals(bo.op)) {
				// Flattens the same way as "||", with And as the collector type; an "||" nested
				// inside starts its own list.
				Collection<Predicate<T,C>> ret = And.class.equals(collectorType) ? collector : new ArrayList<>();
				createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, valueType, contextType, classLoader, ret, And.class);
				createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, valueType, contextType, classLoader, ret, And.class);
				return compose(new And<>(initialCost, costUnit, ret), ret==collector ? null : collector);
			}
			if ("<".equals(bo.op)) {
				Extractor<T, V, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				Extractor<T, V, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				return compose(new LessThan<>(initialCost, costUnit, leftExtractor, rightExtractor), collector);
			}
			if (">".equals(bo.op)) {
				Extractor<T, V, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				Extractor<T, V, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				return compose(new GreaterThan<>(initialCost, costUnit, leftExtractor, rightExtractor), collector);
			}
			if ("<=".equals(bo.op)) {
				Extractor<T, V, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				Extractor<T, V, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				return compose(new LessEqual<>(initialCost, costUnit, leftExtractor, rightExtractor), collector);
			}
			if (">=".equals(bo.op)) {
				Extractor<T, V, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				Extractor<T, V, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, numberType, contextType, classLoader, null, null);
				return compose(new GreaterEqual<>(initialCost, costUnit, leftExtractor, rightExtractor), collector);
			}
			if ("==".equals(bo.op)) {
				// The "==" and "!=" operators pass true as the last Equal/NotEqual argument, while
				// the equals() call below passes false; operands are typed Object.
				Extractor<T, V, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
				Extractor<T, V, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
				return compose(new Equal<>(initialCost, costUnit, leftExtractor, rightExtractor, true), collector);
			}
			if ("!=".equals(bo.op)) {
				Extractor<T, V, C> leftExtractor = createExtractor(0, null, bo.lhs, parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
				Extractor<T, V, C> rightExtractor = createExtractor(0, null, bo.rhs, parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
				return compose(new NotEqual<>(initialCost, costUnit, leftExtractor, rightExtractor, true), collector);
			}
		} else if (expr instanceof Java.Instanceof) {
			// The right-hand type is loaded by its source text through the given class loader, or
			// through this factory's loader when none is given. A ClassNotFoundException
			// propagates, and the public methods wrap it. The left operand keeps this node's cost.
			ClassLoader cl = classLoader==null ? getClass().getClassLoader() : classLoader;
			Java.Type rhs = ((Java.Instanceof) expr).rhs;
			Java.Rvalue lhs = ((Java.Instanceof) expr).lhs;
			Extractor<T, V, C> extractor = createExtractor(initialCost, costUnit, lhs, parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
			return compose(new InstanceOfPredicate<>(extractor, cl.loadClass(rhs.toString())), collector);
		} else if (expr instanceof Java.MethodInvocation) {
			Java.MethodInvocation mi = (Java.MethodInvocation) expr;
			// Only a call with a target, such as "x.equals(y)", becomes an Equal, and only its
			// first argument is used. Other calls fall through to the generic Java extractor.
			if (mi.methodName.equals("equals") && mi.optionalTarget!=null) {
				Extractor<T, V, C> le = createExtractor(0, null, mi.optionalTarget, parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
				Extractor<T, V, C> re = createExtractor(0, null, mi.arguments[0], parameterNames, parameterTypes, objectType, contextType, classLoader, null, null);
				return compose(new Equal<>(initialCost, costUnit, le, re, false), collector);
			}
			if (COMMUTATIVE_OR_MACRO.equals(mi.methodName)) {
				// AND(...) and OR(...) take any number of arguments, each built into the shared
				// list. Nested calls to the same macro join that list, while a different operator
				// starts its own.
				Collection<Predicate<T,C>> ret = CommutativeOr.class.equals(collectorType) ? collector : new ArrayList<>();
				for (Java.Rvalue arg : mi.arguments) {
					createExtractor(0, null, arg, parameterNames, parameterTypes, valueType, contextType, classLoader, ret, CommutativeOr.class);
				}
				return compose(new CommutativeOr<>(initialCost, costUnit, ret), ret==collector ? null : collector);
			}
			if (COMMUTATIVE_AND_MACRO.equals(mi.methodName)) {
				Collection<Predicate<T,C>> ret = CommutativeAnd.class.equals(collectorType) ? collector : new ArrayList<>();
				for (Java.Rvalue arg : mi.arguments) {
					createExtractor(0, null, arg, parameterNames, parameterTypes, valueType, contextType, classLoader, ret, CommutativeAnd.class);
				}
				return compose(new CommutativeAnd<>(initialCost, costUnit, ret), ret==collector ? null : collector);
			}
			if (COST_MACRO.equals(mi.methodName)) {
				// If the first argument is a TimeUnit constant name, as in COST(MILLISECONDS, x),
				// only the unit is set and cost stays 0. Otherwise the first argument is evaluated
				// as a constant, so COST(5, x) gives cost 5.0 with no unit, and a non-numeric
				// constant fails the Number cast. The collector passes through, so a COST term
				// inside "||" still joins the surrounding list.
				String costValue = mi.arguments[0].toString();
				for (TimeUnit cu: TimeUnit.values()) {
					if (cu.name().equals(costValue)) {
						return createExtractor(0, cu, mi.arguments[1], parameterNames, parameterTypes, valueType, contextType, classLoader, collector, collectorType);
					}
				}
				// Not a time unit - constant expression?
				ExpressionEvaluator eval = new ExpressionEvaluator(costValue, Object.class, new String[0], new Class[0]);
				Object val = eval.evaluate(new Object[0]);
				return createExtractor(((Number) val).doubleValue(), null, mi.arguments[1], parameterNames, parameterTypes, valueType, contextType, classLoader, collector, collectorType);				
			}									
		} else if (expr instanceof Java.UnaryOperation) {
			Java.UnaryOperation uo = (Java.UnaryOperation) expr;
			if ("!".equals(uo.operator)) {
				// The operand receives this node's cost and must build a Predicate for the cast to
				// succeed; the Not itself is created without a cost.
				Extractor<T, V, C> extractor = createExtractor(initialCost, costUnit, uo.operand, parameterNames, parameterTypes, valueType, contextType, classLoader, null, null);
				return compose(new Not<>((Predicate<T, C>) extractor), collector);
			}					
		} else if (expr instanceof Java.Literal) {
			// Boolean literals map to the shared True and False instances; any other literal value
			// becomes a Constant.
			Java.Literal lit = (Java.Literal) expr;
			if (Boolean.TRUE.equals(lit.value)) {
				return compose(True.getInstance(), collector);
			}
			if (Boolean.FALSE.equals(lit.value)) {
				return compose(False.getInstance(), collector);
			}				
			return (Extractor<T, V, C>) new Constant<>(lit.value);
		}
		
		// Any node not handled above, such as a general method call, a field access or an
		// unmatched operator, is compiled whole as Java. It becomes a JavaPredicate when a Boolean
		// is wanted, so it can join a collector, and a plain JavaExtractor otherwise.
		if (Boolean.class.equals(valueType)) { // Make it a predicate.
			return compose(new JavaPredicate<>(initialCost, costUnit, params, classLoader), collector);
		}
		return new JavaExtractor<>(initialCost, costUnit, params, valueType, classLoader);
	}

	/**
	 * With no collector, the predicate is returned as the node's result. With a collector, it is
	 * appended and null is returned, which callers building into a list ignore.
	 */
	private <T, V, C> Extractor<T, V, C> compose(Predicate<T, C> ret, Collection<Predicate<T, C>> collector) {
		if (collector==null) {
			return (Extractor<T, V, C>) ret;
		}
		collector.add(ret);	
		return null;
	}

	
}
