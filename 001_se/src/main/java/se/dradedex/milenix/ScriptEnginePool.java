package se.dradedex.milenix;

import bsh.ExternalNameSpace;
import bsh.Interpreter;
import bsh.engine.BshScriptEngine;
import bsh.engine.BshScriptEngineFactory;
import bsh.engine.ScriptContextEngineView;
import groovy.lang.GroovyClassLoader;
import java.util.EnumMap;
import java.util.Map;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import net.milenix.script.GroovierScriptEngine;
import org.codehaus.groovy.jsr223.GroovyScriptEngineFactory;

/**
 * One script engine per language, shared by the scripts and templates of a skin, so variables and
 * methods that init scripts define are seen by the pages. Engines reach classes through the given
 * class loader (skin plug-ins and libraries).
 */
public class ScriptEnginePool {

    /** The key under which BshScriptEngine keeps its name space in the engine bindings. */
    private static final String BSH_NAMESPACE = "org_beanshell_engine_namespace";

    private final ClassLoader loader;
    private final ScriptEngineManager manager;
    private final Map<ScriptLanguage, ScriptEngine> engines = new EnumMap<>(ScriptLanguage.class);

    public ScriptEnginePool(ClassLoader loader) {
        this.loader = loader;
        manager = new ScriptEngineManager(loader);
        manager.registerEngineName(ScriptLanguage.BEANSHELL.getLookupName(), new BshScriptEngineFactory() {
            @Override
            public ScriptEngine getScriptEngine() {
                return withNameSpace(new BshScriptEngine(this));
            }
        });
        try {
            manager.registerEngineName(ScriptLanguage.GROOVY.getLookupName(), new GroovyScriptEngineFactory() {
                @Override
                public ScriptEngine getScriptEngine() {
                    return new GroovierScriptEngine(new GroovyClassLoader(loader));
                }
            });
        } catch (LinkageError ex) {
            // Groovy is not installed
        }
    }

    /** The manager that gives this pool's kind of engines by name, e.g. for the system console. */
    public ScriptEngineManager getScriptEngineManager() {
        return manager;
    }

    /** Returns the shared engine of a language, made on first use; null if it isn't installed. */
    public synchronized ScriptEngine get(ScriptLanguage language) {
        ScriptEngine engine = engines.get(language);
        if (engine == null) {
            engine = manager.getEngineByName(language.getLookupName());
            if (engine != null) {
                engines.put(language, engine);
            }
        }
        return engine;
    }

    /** Drops the BeanShell engine, so the next get makes one with nothing defined in it. */
    public synchronized void resetBshEngine() {
        engines.remove(ScriptLanguage.BEANSHELL);
    }

    /** Removes every variable, and so every BeanShell method, from the engines made so far. */
    public synchronized void clearEngineVariables() {
        for (ScriptEngine engine : engines.values()) {
            engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
            if (engine instanceof BshScriptEngine) {
                withNameSpace(engine);
            }
        }
    }

    /**
     * Gives a BeanShell engine its name space ahead of its first script, as the engine itself would
     * but under a parent that loads classes through this pool's loader and has the default imports.
     */
    private ScriptEngine withNameSpace(ScriptEngine engine) {
        Interpreter interpreter = new Interpreter();
        interpreter.setClassLoader(loader);
        ScriptContext context = engine.getContext();
        context.setAttribute(BSH_NAMESPACE, new ExternalNameSpace(interpreter.getNameSpace(), "javax_script_context",
                new ScriptContextEngineView(context)), ScriptContext.ENGINE_SCOPE);
        return engine;
    }
}
