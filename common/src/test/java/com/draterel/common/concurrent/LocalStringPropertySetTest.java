/*
 * Tests LocalStringPropertySet, a store of values under slash-separated paths. It covers subsets
 * and mounts, shadow sets whose values are copied into the set when read, deferred values (cook,
 * lazy, cooking), invocables with argument conversion, and typed reads that convert values or
 * present a subset as an interface. Frozen, Doc and Sheet exercise the copy rules, Person and
 * Address the interface adaptation, and TWICE is an invocable shared by several tests.
 */
package com.draterel.common.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LocalStringPropertySetTest {

	@Immutable
	public static class Frozen {
	}

	/**
	 * Each createVersion returns a new Doc one version higher, so the test can count how many
	 * versions the set made.
	 */
	public static class Doc implements Versionable<Doc> {
		int version;

		@Override
		public Doc createVersion() {
			Doc ret = new Doc();
			ret.version = version+1;
			return ret;
		}
	}

	/**
	 * Cloneable with a public clone, so a shadow value of this class is copied by cloning.
	 */
	public static class Sheet implements Cloneable {
		@Override
		public Sheet clone() throws CloneNotSupportedException {
			return (Sheet) super.clone();
		}
	}

	/**
	 * Read through a typed get of a subset: a getter reads its key, a setter writes it, and an
	 * interface-typed getter adapts a deeper subset.
	 */
	public interface Person {
		int getAge();
		void setName(String name);
		Address getAddress();
	}

	public interface Address {
		String getCity();
	}

	/**
	 * Doubles its one int argument.
	 */
	private static final Invocable<PropertySet<String>, Object, String, RuntimeException> TWICE = new Invocable<PropertySet<String>, Object, String, RuntimeException>() {
		@Override
		public Class<?>[] getParameterTypes() {
			// One int parameter, so a caller's argument such as the string "5" is converted to an
			// Integer before invoke runs.
			return new Class<?>[] {int.class};
		}

		@Override
		public Object invoke(PropertySet<String> context, InvocationImpl<String> invocation, ExecutorService executorService) {
			// For 5 this returns 10.
			return 2 * (Integer) invocation.getArguments()[0];
		}
	};

	@SafeVarargs
	private static LocalStringPropertySet newSet(PropertySet<String>... shadows) {
		// All four leading constructor arguments are null, with the given sets as shadows.
		return new LocalStringPropertySet(null, null, null, null, shadows);
	}

	@Test
	public void pathsSubsetsAndMounts() {
		LocalStringPropertySet set = newSet();
		set.set("a/b/c", 1);
		set.set("a/d", 2);
		PropertySet<String> a = set.subset("a");
		assertEquals(1, a.get("b/c"));
		a.set("e", 3);
		// A StringSubSet on prefix a writes into the same store as subset("a"), so both views see
		// e and f.
		new StringSubSet(set, "a", "/").set("f", 4);
		assertEquals(3, set.get("a/e"));
		assertEquals(4, a.get("f"));
		set.remove("a/d");
		assertNull(set.get("a/d"));
		// keySet lists full leaf paths only; a and a/b themselves are not keys.
		assertEquals(new HashSet<>(Arrays.asList("a/b/c", "a/e", "a/f")), set.keySet());

		LocalStringPropertySet other = newSet();
		other.set("x", "mounted");
		set.mount("a/b", other);
		// The mount hides the subset under the same element.
		assertEquals(new HashSet<>(Arrays.asList("a/b/x", "a/e", "a/f")), set.keySet());
		assertNull(set.get("a/b/c"));
		// A write below the mount point lands in the mounted set under the relative key y.
		set.set("a/b/y", 5);
		assertEquals(5, other.get("y"));
		set.unmount("a/b");
		// Unmounting brings back the hidden subset with its value intact.
		assertEquals(1, set.get("a/b/c"));
		set.clear();
		assertTrue(set.keySet().isEmpty());
	}

	@Test
	public void shadowValuesAreCopiedInAsVersions() throws Exception {
		LocalStringPropertySet shadow = newSet();
		Frozen frozen = new Frozen();
		Sheet sheet = new Sheet();
		shadow.set("f", frozen);
		shadow.set("d", new Doc());
		shadow.set("s/s", sheet);
		// The shadow supplies f, d and s/s; s/x is written locally beside the shadowed s/s.
		LocalStringPropertySet set = newSet(shadow);
		set.set("s/x", 1);

		// An @Immutable value comes back as the very same object.
		assertSame(frozen, set.get("f"));
		Doc doc = (Doc) set.get("d");
		// A Versionable value is read as its createVersion, version 0 becoming 1.
		assertEquals(1, doc.version);
		// That version is stored locally, so a second read returns it instead of making another.
		assertSame(doc, set.get("d"));
		Object copy = set.subset("s").get("s");
		assertTrue(copy instanceof Sheet);
		// A Cloneable value is cloned for the local set.
		assertNotSame(sheet, copy);
		// shadowGet still returns the shadow's original, directly and through a subset view.
		assertSame(sheet, set.shadowGet("s/s"));
		assertSame(sheet, new StringSubSet(set, "s", "/").shadowGet("s"));
		// keySet merges local keys with shadow keys.
		assertEquals(new HashSet<>(Arrays.asList("f", "d", "s/s", "s/x")), set.keySet());

		// A class named in a META-INF/services list is kept as it is, and each list is closed.
		AtomicInteger open = new AtomicInteger();
		// Every stream from this handler holds Sheet's class name and lowers the counter when
		// closed.
		URLStreamHandler list = new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				return new URLConnection(url) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						open.incrementAndGet();
						return new ByteArrayInputStream(Sheet.class.getName().getBytes()) {
							@Override
							public void close() {
								open.decrementAndGet();
							}
						};
					}
				};
			}
		};
		// Answers every resource lookup with one such list URL, so the services list names Sheet.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				return Collections.enumeration(Collections.singletonList(new URL("list", null, -1, name, list)));
			}
		};
		// With Sheet listed, the shadow's own object is returned, not a clone.
		assertSame(sheet, new LocalStringPropertySet(null, null, null, loader, shadow).get("s/s"));
		// Zero shows each list stream was closed.
		assertEquals(0, open.get());

		// clear() drops the shadows, also for subsets created after it.
		set.clear();
		set.set("s2/x", 1);
		// s2/y was never set and no shadow remains, so the read gives null.
		assertNull(set.get("s2/y"));
		// f existed only in the shadow, which clear removed.
		assertNull(set.get("f"));
	}

	@Test
	public void deferredValues() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// The executor passed first runs cooked values.
			LocalStringPropertySet set = new LocalStringPropertySet(executor, null, null, null);
			String caller = Thread.currentThread().getName();
			set.cook("c", () -> Thread.currentThread().getName());
			// The cooked value was computed on the executor's thread, not the caller's.
			assertNotEquals(caller, set.get("c"));

			AtomicInteger calls = new AtomicInteger();
			set.lazy("l", calls::incrementAndGet);
			// lazy runs nothing until the first read.
			assertEquals(0, calls.get());
			assertEquals(1, set.get("l"));
			// The result was stored, so the second read returns 1 without a second call.
			assertEquals(1, set.get("l"));
			// A cook that yields null is not written back, yet a second read does not run it again.
			AtomicInteger cooks = new AtomicInteger();
			// The callable gives null on its first call and "again" after, so two null reads show
			// it ran once.
			set.cook("n", () -> cooks.incrementAndGet() > 1 ? "again" : null);
			assertNull(set.get("n"));
			assertNull(set.get("n"));

			CompletableFuture<String> future = new CompletableFuture<>();
			set.cooking("f", future);
			try {
				// cooking registers an outside future; a timed get on an incomplete future throws
				// PropertySetException wrapping TimeoutException.
				set.get("f", 10, TimeUnit.MILLISECONDS);
				fail();
			} catch (PropertySetException e) {
				assertTrue(e.getCause() instanceof TimeoutException);
			}
			future.complete("done");
			// Once the future completes, the same key yields its value.
			assertEquals("done", set.get("f", 1, TimeUnit.SECONDS));

			// A cancelled cook runs its callable in the reader's thread.
			CountDownLatch release = new CountDownLatch(1);
			// Holds the single executor thread until release, so the cook of k stays queued and
			// can be cancelled before it starts.
			executor.submit(() -> {
				release.await();
				return null;
			});
			set.cook("k", () -> Thread.currentThread().getName());
			set.cancel("k");
			release.countDown();
			// After cancel, the read ran the callable on the caller's thread.
			assertEquals(caller, set.get("k"));
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void invocablesConvertArguments() {
		LocalStringPropertySet shadow = newSet();
		shadow.setInvocable("twice", TWICE);
		LocalStringPropertySet set = newSet(shadow);
		set.setInvocable("twice", TWICE);
		// The string "5" is converted to the declared int before doubling, giving 10.
		assertEquals(10, set.invoke("twice", "5"));
		// shadowInvoke runs the shadow's registration with 4, giving 8.
		assertEquals(8, set.shadowInvoke("twice", 4));
		shadow.setInvocable("m/double", TWICE);
		// A subset view on m resolves double against the shadow's m/double.
		assertEquals(8, new StringSubSet(set, "m", "/").shadowInvoke("double", 4));
		set.set("n", 41);
		set.setInvocable("next", new Invocable<PropertySet<String>, Object, String, RuntimeException>() {
			@Override
			public Class<?>[] getParameterTypes() {
				// Null parameter types; reading the key with get runs this invocable, which reads
				// n from the invocation's property set.
				return null;
			}

			@Override
			public Object invoke(PropertySet<String> context, InvocationImpl<String> invocation, ExecutorService executorService) {
				return (Integer) invocation.getPropertySet().get("n") + 1;
			}
		});
		assertEquals(42, set.get("next"));
		set.set("n", 1);
		// The result is computed on every get, not cached: with n set to 1 it gives 2.
		assertEquals(2, set.get("next"));

		// An empty argument list misses the one declared parameter, and "x" cannot convert to int.
		for (Object[] args: new Object[][] {{}, {"x"}}) {
			try {
				set.invoke("twice", args);
				fail();
			} catch (PropertySetException e) {
				// wrong count, or an argument that does not convert
			}
		}
	}

	@Test
	public void typedGetConvertsAndAdaptsSubsets() {
		LocalStringPropertySet set = newSet();
		set.set("n", "42");
		set.set("l", 7);
		// Typed get converts between strings and numbers both ways: "42" to Integer, 7 to Long and
		// to "7".
		assertEquals(Integer.valueOf(42), set.get("n", Integer.class));
		assertEquals(Long.valueOf(7), set.get("l", Long.class));
		assertEquals("7", set.get("l", String.class));
		// The default is returned where the key is missing.
		assertEquals("none", set.get("missing", String.class, "none"));
		set.set("p/age", "forty-two");
		try {
			// A string that does not parse as a number fails with PropertySetException.
			set.get("p/age", Integer.class);
			fail();
		} catch (PropertySetException e) {
			// no conversion
		}

		set.set("p/age", "42");
		set.set("p/address/city", "Oslo");
		// Person views subset p: getAge converts p/age and getAddress adapts p/address.
		Person person = set.get("p", Person.class);
		assertEquals(42, person.getAge());
		assertEquals("Oslo", person.getAddress().getCity());
		person.setName("Ann");
		// The setter writes through to the set as p/name.
		assertEquals("Ann", set.get("p/name"));
		// The proxy also answers toString, hashCode and equals, enough to be stored in and found
		// in a HashSet.
		assertTrue(person.toString().length() > 0);
		HashSet<Person> people = new HashSet<>();
		assertTrue(people.add(person));
		assertTrue(people.contains(person));
	}

}
