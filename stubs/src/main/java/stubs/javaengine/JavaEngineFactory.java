// Stand-in for an outside "java" script engine: no served package runs Java statements as a
// JSR-223 script, so this small one compiles them with Janino.
package stubs.javaengine;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

public class JavaEngineFactory implements ScriptEngineFactory {
	private static final String NAME = "java";
	private static final String VERSION = "1.0";

	@Override
	public String getEngineName() {
		return NAME;
	}

	@Override
	public String getEngineVersion() {
		return VERSION;
	}

	@Override
	public List<String> getExtensions() {
		return Collections.singletonList(NAME);
	}

	@Override
	public List<String> getMimeTypes() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(NAME);
	}

	@Override
	public String getLanguageName() {
		return NAME;
	}

	@Override
	public String getLanguageVersion() {
		return VERSION;
	}

	@Override
	public Object getParameter(String key) {
		// Every key except the two version keys gives "java", even THREADING or an unknown key,
		// where the javax.script contract gives null for a key with no value.
		return ScriptEngine.ENGINE_VERSION.equals(key) || ScriptEngine.LANGUAGE_VERSION.equals(key) ? VERSION : NAME;
	}

	@Override
	public String getMethodCallSyntax(String obj, String m, String... args) {
		return obj+"."+m+"("+String.join(", ", args)+")";
	}

	@Override
	public String getOutputStatement(String toDisplay) {
		return "System.out.print("+toDisplay+");";
	}

	@Override
	public String getProgram(String... statements) {
		return String.join("\n", statements);
	}

	@Override
	public ScriptEngine getScriptEngine() {
		return new JavaEngine(this);
	}

}
