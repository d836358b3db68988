/*
 * Describes the token expander language to the javax.script framework: the NAME and VERSION
 * constants answer both engine and language queries, "txt", "text/plain" and "token-expander"
 * identify it by extension, MIME type and name, and getScriptEngine builds the engine around this
 * factory.
 */
package com.draterel.common;

import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

/**
 * Factory of TokenExpanderScriptEngine, registered in META-INF/services for ScriptEngineManager.
 * Its extension "txt" is the one ScriptProcessor looks for.
 */
public class TokenExpanderScriptEngineFactory implements ScriptEngineFactory {
	private static final String NAME = "TokenExpander";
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
		return Collections.singletonList("txt");
	}

	@Override
	public List<String> getMimeTypes() {
		return Collections.singletonList("text/plain");
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList("token-expander");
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
		// Engine and language share one name and one version, so each pair of standard keys falls
		// through to the same value; any other key gives null.
		switch (key) {
		case ScriptEngine.ENGINE:
		case ScriptEngine.LANGUAGE:
			return NAME;
		case ScriptEngine.ENGINE_VERSION:
		case ScriptEngine.LANGUAGE_VERSION:
			return VERSION;
		case ScriptEngine.NAME:
			return getNames().get(0);
		default:
			return null;
		}
	}

	@Override
	public String getMethodCallSyntax(String obj, String m, String... args) {
		// A dotted token is evaluated by the java engine.
		return "${"+obj+"."+m+"("+String.join(", ", args)+")}";
	}

	@Override
	public String getOutputStatement(String toDisplay) {
		// Template text is output as it is.
		return toDisplay;
	}

	/**
	 * Statements are joined with no separator, so "a" and "${b}" become "a${b}".
	 */
	@Override
	public String getProgram(String... statements) {
		return String.join("", statements);
	}

	@Override
	public ScriptEngine getScriptEngine() {
		// Each call builds a new engine; none is cached or shared between callers.
		return new TokenExpanderScriptEngine(this);
	}

}
