/*
 * Tests the resource and template path. ClassResourceLoader finds files along a class's
 * inheritance path and a locale. ScriptProcessor renders a named template from properties found
 * that way, with the caller's bindings on top. TokenExpanderScriptEngine expands ${...} tokens.
 * Page and Base give the small hierarchy the lookups walk, and User gives a bean for dotted
 * tokens.
 */
package com.draterel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptException;

import org.junit.Test;

public class ResourcesTest {

	static class Base {
	}

	static class Page extends Base implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	public static class User {
		public String name = "Bob";
	}

	/**
	 * Reads through the test class loader and starts every lookup at Page, so searches run from
	 * Page up to Object.
	 */
	private final ClassResourceLoader loader = new ClassResourceLoader(getClass().getClassLoader()::getResourceAsStream, Page.class);

	@Test
	public void inheritancePathListsClassInterfacesThenSuperclassesOnce() {
		String prefix = "com/draterel/common/ResourcesTest$";
		// Expected order: the class itself, then its interface, then each superclass up to Object,
		// as slash paths with '$' for nested classes.
		String[] expected = {prefix+"Page", "java/io/Serializable", prefix+"Base", "java/lang/Object"};
		assertEquals(Arrays.asList(expected), Arrays.asList(ClassResourceLoader.inheritancePath(Page.class)));
	}

	@Test
	public void resourceAndPropertiesFallBackAlongInheritanceAndLocale() throws Exception {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(loader.getResourceStream("greeting", Locale.UK, "txt")))) {
			assertEquals("${greeting}, ${name} of the ${place}!", r.readLine());
		}
		// A name with no file anywhere on the path yields null rather than throwing.
		assertNull(loader.getResourceStream("missing", Locale.UK, "txt"));

		Map<String, Object> expected = new HashMap<>();
		expected.put("greeting", "Hiya");
		expected.put("name", "page");
		expected.put("place", "world");
		// Under Locale.UK, greeting and name take UK-specific values, while place is world in both
		// lookups.
		assertEquals(expected, loader.getProperties("greeting", Locale.UK, "properties"));
		expected.put("greeting", "Hello");
		expected.put("name", "base");
		// Without a locale, greeting and name take other values, so entries found only for the UK
		// do not apply.
		assertEquals(expected, loader.getProperties("greeting", null, "properties"));
		// Missing properties give an empty map, unlike the null from getResourceStream.
		assertEquals(Collections.emptyMap(), loader.getProperties("missing", Locale.UK, "properties"));
	}

	@Test
	public void scriptProcessorRendersTemplateWithPropertiesUnderCallerBindings() throws Exception {
		ScriptProcessor processor = new ScriptProcessor(loader, null);
		Map<String, Object> bindings = Collections.<String, Object>singletonMap("place", "town");
		// The caller's binding for place overrides the property value world, while greeting and
		// name still come from properties.
		assertEquals("Hiya, page of the town!", processor.eval("greeting", bindings, Locale.UK));
		// Locale.FRANCE gives the same text as the no-locale lookup, so an unmatched locale falls
		// back to the general files.
		assertEquals("Hello, base of the world!", processor.eval("greeting", null, Locale.FRANCE));
		try {
			processor.eval("missing", null, Locale.UK);
			fail();
		} catch (ScriptException e) {
			// A missing script is reported as a ScriptException that carries its name.
			assertEquals("Script resource not found: missing", e.getMessage());
		}
	}

	@Test
	public void binderSeesMergedBindingsAndFeedsTheTemplate() throws Exception {
		// Counts the streams that are open, to show that the processor closes the script and binder.
		AtomicInteger open = new AtomicInteger();
		// Each stream opened through this loader raises the counter and lowers it again on close;
		// missing paths return null and are not counted.
		ClassResourceLoader counting = new ClassResourceLoader(path -> {
			InputStream in = getClass().getClassLoader().getResourceAsStream(path);
			if (in==null) {
				return null;
			}
			open.incrementAndGet();
			return new FilterInputStream(in) {
				@Override
				public void close() throws IOException {
					open.decrementAndGet();
					super.close();
				}
			};
		}, Page.class);
		ScriptProcessor processor = new ScriptProcessor(counting, null);
		assertEquals("WELCOME, Ann!", processor.eval("welcome", Collections.<String, Object>singletonMap("name", "Ann"), null));
		// Zero means every stream the processor opened was closed by the time eval returned.
		assertEquals(0, open.get());
	}

	@Test
	public void dottedTokensRunAsJava() throws Exception {
		TokenExpanderScriptEngine engine = new TokenExpanderScriptEngine();
		engine.put("user", new User());
		engine.put("name", "Ann");
		// user.name reads User's public field and name.length() calls a method, so dotted and
		// called tokens run as Java against the bindings.
		assertEquals("Bob and Ann (3)", engine.eval("${user.name} and ${name} (${name.length()})"));
	}

	@Test
	public void tokenExpanderLeavesUnknownAndUnclosedTokens() throws Exception {
		TokenExpanderScriptEngine engine = new TokenExpanderScriptEngine();
		engine.put("a", 1);
		// Only ${a} is replaced; the unbound ${b}, the brace-less $a and the unclosed ${a pass
		// through unchanged.
		assertEquals("1 ${b} $a ${a", engine.eval("${a} ${b} $a ${a"));
	}

}
