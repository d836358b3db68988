/*
 * Evaluates a named script found through a ResourceLoader by trying each extension of each script
 * engine factory that the ScriptEngineManager knows. Bindings come from a same-named properties
 * resource plus the caller's map, and an optional "binder" resource can adjust them through the
 * "java" engine before the matched factory's engine runs the script. The first extension that
 * yields a stream wins, so factory order decides between scripts that share a name.
 */
package com.draterel.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class ScriptProcessor  {
	private ResourceLoader rl;
	private ScriptEngineManager scriptEngineManager;
	
	public ScriptProcessor(ResourceLoader resourceLoader, ClassLoader scriptEnginesClassLoader) {
		rl = resourceLoader;	
		// A null class loader falls back to the manager's default engine discovery.
		scriptEngineManager = scriptEnginesClassLoader==null ? new ScriptEngineManager() : new ScriptEngineManager(scriptEnginesClassLoader);
	}
	
	public Object eval(String scriptName, Map<String, Object> bindings, Locale locale) throws ScriptException {				
		for (ScriptEngineFactory sef: scriptEngineManager.getEngineFactories()) {
			for (String extension: sef.getExtensions()) {
				InputStream scriptStream = rl.getResourceStream(scriptName, locale, extension);
				if (scriptStream!=null) {
					// The script and binder readers are closed when evaluation ends, also when it
					// throws.
					try (Reader scriptReader = new InputStreamReader(scriptStream)) {
						SimpleBindings sBindings = new SimpleBindings();
						Map<String,Object> props = rl.getProperties(scriptName, locale, "properties"); 
						// Properties go in first, so a caller binding with the same key replaces
						// them.
						sBindings.putAll(props);
						if (bindings!=null) {
	                        // keys of bindings will be merged and overwriting duplicate keys from properties.
						    sBindings.putAll(bindings);
						}
						InputStream binderStream = rl.getResourceStream(scriptName, locale, "binder");
						if (binderStream!=null) {
							try (Reader binderReader = new InputStreamReader(binderStream)) {
								// The binder needs the engine registered for the "java" extension;
								// without it, finding a binder resource is an error rather than
								// being skipped.
								ScriptEngine be = scriptEngineManager.getEngineByExtension("java");
								if (be==null) {
									throw new ScriptException("Cannot evaluate binder - java script engine not found");
								}
								SimpleBindings bb = new SimpleBindings();
								// The binder gets the very sBindings object under the name
								// "bindings", so any change it makes is visible to the main script
								// that runs next.
								bb.put("bindings", sBindings);
								be.eval(binderReader, bb);
							}
						}
						// The engine comes from the factory whose extension matched the script
						// resource.
						return sef.getScriptEngine().eval(scriptReader, sBindings);
					} catch (IOException e) {
						throw new ScriptException(e);
					}
				}				
			}
		}		
		// Reached only when no extension of any factory produced a stream.
		throw new ScriptException("Script resource not found: "+scriptName);
	}
	
}
