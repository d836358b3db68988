package com.draterel.example;

import com.draterel.common.ClassResourceLoader;
import com.draterel.common.ScriptProcessor;
import com.draterel.common.concurrent.LocalStringPropertySet;
import com.draterel.common.concurrent.NonQueueingThreadPoolExecutorService;
import com.draterel.common.concurrent.PropertySet;
import com.draterel.extract.Extractor;
import com.draterel.extract.Predicate;
import com.draterel.extract.java.JavaExtractorFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Uses the library as a caller would and prints what it computes.
 */
public class Example {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		JavaExtractorFactory factory = new JavaExtractorFactory();

		// A predicate over a person given as (name, age).
		String adultA = "age >= 18 && name.startsWith(\"A\")";
		Predicate<Object, Void> predicate = factory.createPredicate("java", adultA,
				new String[] {"name", "age"}, new Class[] {String.class, int.class}, Void.class, null);
		System.out.println(adultA);
		for (Object[] person: new Object[][] {{"Alice", 30}, {"Bob", 42}, {"Anna", 12}}) {
			System.out.println("  "+person[0]+", "+person[1]+": "+predicate.extract(null, null, person));
		}

		// An extractor over an order line given as (price, quantity).
		String total = "price * quantity";
		Extractor<Object, Object, Void> extractor = factory.createExtractor("java", total,
				new String[] {"price", "quantity"}, new Class[] {double.class, int.class}, Object.class, Void.class, null);
		System.out.println(total);
		for (Object[] line: new Object[][] {{2.5, 4}, {19.99, 2}}) {
			System.out.println("  "+line[0]+" x "+line[1]+" = "+extractor.extract(null, null, line));
		}

		// A property set with a subset, a shadow of defaults and a value cooked by an executor.
		NonQueueingThreadPoolExecutorService executor = new NonQueueingThreadPoolExecutorService(Executors.defaultThreadFactory(), 2);
		LocalStringPropertySet defaults = new LocalStringPropertySet(null, null, null, null);
		defaults.set("shop/currency", "EUR");
		defaults.set("shop/name", "Default shop");
		LocalStringPropertySet properties = new LocalStringPropertySet(executor, null, null, null, defaults);
		PropertySet<String> shop = properties.subset("shop");
		shop.set("name", "Corner shop");
		properties.cook("report/total", () -> 2.5*4+19.99*2);
		System.out.println("shop/name: "+properties.get("shop/name"));
		System.out.println("shop/currency (from the shadow): "+shop.get("currency"));
		System.out.println("report/total (cooked): "+properties.get("report/total"));
		executor.shutdown();

		// A template with its properties and binder, found along Example's inheritance path.
		ScriptProcessor processor = new ScriptProcessor(new ClassResourceLoader(Example.class.getClassLoader()::getResourceAsStream, Example.class), null);
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("customer", "Alice");
		bindings.put("total", properties.get("report/total"));
		System.out.println(processor.eval("invoice", bindings, Locale.ENGLISH));
	}

}
