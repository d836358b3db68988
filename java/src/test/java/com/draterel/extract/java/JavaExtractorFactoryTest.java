/*
 * Tests JavaExtractorFactory, which turns Java expression text into extractors and predicates over
 * positional parameters and a String context. It covers constant folding, context use, a cache
 * keyed by context, arithmetic promotion and comparison and boolean operators. It also covers the
 * AND, OR and COST forms, evaluation order, and normalization to True, False or a single
 * comparison. Parse errors, other languages and JavaExtractor's map, compareTo and parameter
 * listing complete it.
 */
package com.draterel.extract.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draterel.extract.ComparisonResult;
import com.draterel.extract.Constant;
import com.draterel.extract.Extractor;
import com.draterel.extract.ExtractorException;
import com.draterel.extract.False;
import com.draterel.extract.GreaterThan;
import com.draterel.extract.Predicate;
import com.draterel.extract.True;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JavaExtractorFactoryTest {

	/**
	 * Positions: a is 0, b is 1, name is 2, o is 3; expressions refer to parameters by these
	 * names.
	 */
	private static final String[] NAMES = {"a", "b", "name", "o"};
	@SuppressWarnings("unchecked")
	private static final Class<Object>[] TYPES = new Class[] {int.class, int.class, String.class, Object.class};

	private final JavaExtractorFactory factory = new JavaExtractorFactory();

	private Extractor<Object, Object, String> extractor(String code) {
		return factory.createExtractor("java", code, NAMES, TYPES, Object.class, String.class, null);
	}

	private Predicate<Object, String> predicate(String code) {
		return factory.createPredicate("java", code, NAMES, TYPES, String.class, null);
	}

	private boolean test(String code, Object... obj) {
		// Uses the string "context" as context and no cache; callers may pass fewer arguments than
		// there are names.
		return predicate(code).extract("context", null, obj);
	}

	@Test
	public void extractorsFromExpressions() {
		assertEquals(7, extractor("a * b + 1").extract(null, null, 2, 3, null, null));
		assertEquals("Ann!", extractor("name + \"!\"").extract(null, null, 0, 0, "Ann", null));
		Extractor<Object, Object, String> constant = extractor("2 * 3");
		// An expression that uses no parameter is folded to a Constant, so it can be extracted
		// with no arguments.
		assertTrue(constant instanceof Constant);
		assertEquals(6, constant.extract(null, null));
		Extractor<Object, Object, String> call = extractor("name.substring(1).length()");
		assertTrue(call instanceof JavaExtractor);
		assertEquals(2, call.extract(null, null, 0, 0, "Ann", null));
		Extractor<Object, Object, String> withContext = extractor("context.length() + a");
		assertTrue(withContext.isContextDependent());
		// Only a counts as a parameter index; context use is reported by isContextDependent
		// instead.
		assertEquals(Arrays.asList(0), Arrays.asList(withContext.parameterIndices().toArray()));
		// "context".length() is 7, plus a = 1 gives 8.
		assertEquals(8, withContext.extract("context", null, 1, 0, null, null));

		Map<String, Map<Extractor<Object, ? super Object, String>, ? super Object>> cache = new HashMap<>();
		Extractor<Object, Object, String> product = extractor("a * b");
		assertEquals(6, product.extract("x", cache, 2, 3, null, null));
		// The cache is keyed by context first: this call with context x returns the cached 6,
		// though its arguments would give 16.
		assertEquals(6, product.extract("x", cache, 4, 4, null, null));
		// Context y has no cache entry, so 4 * 4 is computed.
		assertEquals(16, product.extract("y", cache, 4, 4, null, null));
	}

	@Test
	public void arithmeticFollowsJavaPromotion() {
		// int / int truncates, so 7 / 3 is 2.
		assertEquals(2, extractor("a / b").extract(null, null, 7, 3, null, null));
		// A double or long operand widens the result, giving 3.5 and 4L.
		assertEquals(3.5, extractor("a / 2.0").extract(null, null, 7, 0, null, null));
		assertEquals(4L, extractor("a - 3L").extract(null, null, 7, 0, null, null));
		// With a String on the left, + concatenates left to right, giving x73 rather than x10.
		assertEquals("x73", extractor("\"x\" + a + b").extract(null, null, 7, 3, null, null));
	}

	@Test
	public void predicatesFromExpressions() {
		// Mixed int and double comparisons promote: b = 3 >= 2.5 holds.
		assertTrue(test("a > 1 && a <= b && b >= 2.5 && a < b", 2, 3));
		assertTrue(test("a == b && a != 2", 3, 3));
		assertTrue(test("name.equals(\"Ann\")", 0, 0, new String("Ann")));
		// new String makes a distinct object, so == compares identity and fails where equals
		// succeeds.
		assertFalse(test("name == \"Ann\"", 0, 0, new String("Ann")));
		assertTrue(test("o instanceof java.lang.String", 0, 0, null, "s"));
		assertFalse(test("o instanceof java.lang.String", 0, 0, null, 1));
		assertTrue(test("!(a > 1)", 1));
		// With no parameters given, the predicate reads only the context string.
		assertTrue(test("context.startsWith(\"con\")"));
		assertTrue(test("a > 1 && (b > 1 || name.isEmpty())", 2, 0, ""));
		assertFalse(test("a > 1 && (b > 1 || name.isEmpty())", 2, 0, "x"));
		assertTrue(test("a > 5 || (b > 1 && name.isEmpty())", 2, 2, ""));
		// Both parts of OR fail for b = 2, so the whole predicate is false.
		assertFalse(test("a > 1 && OR(b > 5, b < 0)", 2, 2));
		assertTrue(test("AND(a > 1, b > 1)", 2, 2));
		assertFalse(test("OR(a > 5, b > 5)", 2, 2));
		// COST with a number sets the predicate's cost to that value.
		assertEquals(5.0, predicate("COST(5, a > 1)").getCost(), 0);
		Predicate<Object, String> timed = predicate("COST(MILLISECONDS, a > 1)");
		assertTrue(timed.extract(null, null, 2));
		// COST with a time unit gives a cost above zero once the predicate has run.
		assertTrue(timed.getCost() > 0);
	}

	@Test
	public void evaluationOrder() {
		// With b == 0 the division throws where it is evaluated.
		assertFalse(test("b != 0 && a / b > 0", 1, 0));
		// No exception, so b != 0 at cost 1 was evaluated and settled the result before the cost-9
		// division.
		assertFalse(test("AND(COST(9, a / b > 0), COST(1, b != 0))", 1, 0));
		try {
			// Written order is kept for &&, so the division runs first and throws.
			test("a / b > 0 && b != 0", 1, 0);
			fail();
		} catch (ArithmeticException e) {
			// the division ran first
		}
	}

	@Test
	public void predicatesAreNormalized() {
		// || true folds to the shared True instance, and && false anywhere to the shared False.
		assertSame(True.getInstance(), predicate("a > 1 || true"));
		assertSame(False.getInstance(), predicate("a > 1 && (b > 1 && false)"));
		// A repeated or neutral part collapses, leaving the single GreaterThan.
		assertTrue(predicate("a > 1 && a > 1") instanceof GreaterThan);
		assertTrue(predicate("true && (a > 1 || false)") instanceof GreaterThan);
	}

	@Test
	public void errorsAndOtherLanguages() {
		try {
			predicate("a >");
			fail();
		} catch (ExtractorException e) {
			// Janino cannot parse it
		}
		// An unsupported language gives null, not an exception.
		assertNull(factory.createPredicate("python", "a > 1", NAMES, TYPES, String.class, null));
	}

	@Test
	public void javaExtractorMapsComparesAndDescribes() {
		JavaExtractor<Object, Object, String> max = (JavaExtractor<Object, Object, String>) extractor("Math.max(a, b * 10)");
		// max(1, 2 * 10) is 20.
		assertEquals(20, max.extract(null, null, 1, 2));
		// The identity map returns the same extractor.
		assertSame(max, max.map(new int[] {0, 1}));
		// With map {1, 0}, a reads position 1 (2) and b position 0 (1), so max(2, 10) is 10.
		assertEquals(10, max.map(new int[] {1, 0}).extract(null, null, 1, 2));
		// b at index 1 has no entry in a one-element map, so map gives null.
		assertNull(max.map(new int[] {1}));
		assertEquals(ComparisonResult.EQUAL_NM, max.compareTo(extractor("Math.max(a, b * 10)")));
		// Same text with the names swapped compares as not equal.
		assertEquals(ComparisonResult.NOT_EQUAL_NM, max.compareTo(extractor("Math.max(b, a * 10)")));

		JavaExtractor<Object, Object, String> sub = (JavaExtractor<Object, Object, String>) extractor("name.substring(b)");
		StringBuilder parameters = new StringBuilder();
		for (JavaExtractor.Parameter p: sub.getParameters()) {
			parameters.append(p.getIndex()).append(p.getName()).append(p.getType().getSimpleName()).append(' ');
		}
		// Only the used parameters are listed, in index order: b at 1 as int and name at 2 as
		// String.
		assertEquals("1bint 2nameString ", parameters.toString());
		// The identity is the text, the used names, their types and their indices.
		assertEquals(Arrays.asList("name.substring(b)", Arrays.asList("b", "name"), Arrays.asList(int.class, String.class), Arrays.asList(1, 2)), sub.getIdentity());
	}

}
