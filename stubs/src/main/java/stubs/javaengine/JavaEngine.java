// Stand-in for an outside "java" script engine: runs Java statements, such as "return user.name;",
// with Janino's ScriptEvaluator. Each engine-scope binding whose name is a Java identifier is a
// parameter, typed by the nearest public class of its value.
package stubs.javaengine;

import java.io.BufferedReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;
import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ScriptEvaluator;

public class JavaEngine extends AbstractScriptEngine {
	private final ScriptEngineFactory factory;

	JavaEngine(ScriptEngineFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object eval(String script, ScriptContext context) throws ScriptException {
		List<String> names = new ArrayList<>();
		List<Class<?>> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (Map.Entry<String, Object> binding: context.getBindings(ScriptContext.ENGINE_SCOPE).entrySet()) {
			if (SourceVersion.isIdentifier(binding.getKey()) && !SourceVersion.isKeyword(binding.getKey())) {
				names.add(binding.getKey());
				types.add(publicClass(binding.getValue()));
				values.add(binding.getValue());
			}
		}
		String[] parameterNames = names.toArray(new String[names.size()]);
		Class<?>[] parameterTypes = types.toArray(new Class<?>[types.size()]);
		ScriptEvaluator evaluator;
		try {
			evaluator = new ScriptEvaluator(script, Object.class, parameterNames, parameterTypes);
		} catch (CompileException e) {
			// A script with no return statement compiles as a void method and returns null.
			try {
				evaluator = new ScriptEvaluator(script, void.class, parameterNames, parameterTypes);
			} catch (CompileException e2) {
				throw new ScriptException(e);
			}
		}
		try {
			return evaluator.evaluate(values.toArray());
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	private static Class<?> publicClass(Object value) {
		Class<?> ret = value==null ? Object.class : value.getClass();
		while (!Modifier.isPublic(ret.getModifiers())) {
			ret = ret.getSuperclass();
		}
		return ret;
	}

	@Override
	public Object eval(Reader reader, ScriptContext context) throws ScriptException {
		return eval(new BufferedReader(reader).lines().collect(Collectors.joining("\n")), context);
	}

	@Override
	public Bindings createBindings() {
		return new SimpleBindings();
	}

	@Override
	public ScriptEngineFactory getFactory() {
		return factory;
	}

}
