/*
 * A javax.script engine whose script is text with tokens: TokenExpander produces the result,
 * getting token values through a TokenSource backed by evalToken. evalToken treats a dotted name
 * as a Java expression run on a "java" script engine and any other name as a plain ScriptContext
 * attribute. Reader input is read fully into a string and sent through the string eval. A checked
 * ScriptException from a token is carried out of the expander inside TokenExpansionException and
 * rethrown as the original exception.
 */
package com.draterel.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class TokenExpanderScriptEngine extends AbstractScriptEngine {
    private TokenExpanderScriptEngineFactory factory;
    private ScriptEngine javaEngine;

    public TokenExpanderScriptEngine() {
        this(null);
    }

    public TokenExpanderScriptEngine(TokenExpanderScriptEngineFactory factory) {
        this.factory = factory;
        // The java engine is looked up with this class's loader; if none is found it stays null
        // and every token is read as a context attribute.
        javaEngine = new ScriptEngineManager(TokenExpanderScriptEngine.class.getClassLoader()).getEngineByExtension("java");
    }

    @Override
    public Object eval(String script, final ScriptContext scriptContext)
            throws ScriptException {
        TokenExpander te = new TokenExpander(new TokenExpander.TokenSource() {
            
            @Override
            public String getToken(String name)  {
                try {
                    return evalToken(scriptContext, name);
                } catch (ScriptException e) {
                    // getToken cannot throw the checked ScriptException, so it is wrapped in an
                    // unchecked exception to get it out of the expander, and unwrapped below.
                    throw new TokenExpansionException(e);
                }
            }
        });
        try {
            return te.expand(script);
        } catch (TokenExpansionException e) {
            // Only the cause of the wrapper is rethrown, so callers see the ScriptException raised
            // while evaluating the token.
            throw (ScriptException) e.getCause();
        }
    }
    
    protected String evalToken(ScriptContext scriptContext, String name) throws ScriptException {
        Object ret;
        // A name such as foo.bar is evaluated as the statement "return foo.bar;" against the same
        // context, while a name such as foo goes straight to getAttribute.
        if (javaEngine!=null && name.indexOf('.')!=-1) {
            ret = javaEngine.eval("return " + name + ";", scriptContext);            
        } else {
            ret = scriptContext.getAttribute(name);
        }
        // Non-null values are turned into text with toString; a missing value reaches the expander
        // as null.
        return ret==null ? null : ret.toString();
    } 

    @Override
    public Object eval(Reader reader, ScriptContext scriptContext)
            throws ScriptException {
        StringWriter sw = new StringWriter();
        // Reads 4096-char chunks until read returns -1; the reader is not closed here, so the
        // caller keeps ownership of it.
        char[] buf = new char[4096];
        int l;
        try {
            while ((l=reader.read(buf))!=-1) {
                sw.write(buf, 0, l);
            }
            sw.close();
        } catch (IOException e) {
            throw new ScriptException(e);
        }
        return eval(sw.toString(), scriptContext);
    }
    
    @Override
    public Bindings createBindings() {
        return new SimpleBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        // Created on first use when the engine was built without a factory.
        if (factory==null) {
            factory = new TokenExpanderScriptEngineFactory();
        }
        return factory;
    }

}
