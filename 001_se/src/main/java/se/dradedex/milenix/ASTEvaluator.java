package se.dradedex.milenix;

import bsh.Primitive;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import se.dradedex.util.Scope;

/**
 * Evaluates ASTs in a stack of variable scopes with the script engine of one language. Entered
 * scopes are also pushed to the engine's bindings. One evaluator is shared by the pages of an
 * album: AST.eval holds its lock while a page is evaluated.
 */
public class ASTEvaluator {

    /** Returned by get for a name that no scope defines. */
    static final Object UNDEFINED = new Object();

    final AlbumBean engine;
    private final ScriptLanguage language;
    private final ScriptEngine scriptEngine;
    private final Deque<Scope> scopes = new ArrayDeque<>();
    private Scope currentFolderScope;
    /** The index row that ja:col elements walk, set by ja:row. */
    int row;

    /** An evaluator in the given language with no scope entered yet. */
    public ASTEvaluator(AlbumBean engine, ScriptLanguage language) {
        this.engine = engine;
        this.language = language;
        if (engine.scriptEnginePool == null) {
            engine.initInterpreter();
        }
        scriptEngine = engine.scriptEnginePool.get(language);
    }

    /** An evaluator in the skin's script language with vars entered as its outermost scope. */
    public ASTEvaluator(AlbumBean engine, Scope vars) {
        this(engine, engine.getScriptLanguage());
        enterScope(vars);
    }

    public ScriptLanguage getScriptLanguage() {
        return language;
    }

    /** The innermost scope entered, or null. */
    public Scope getScope() {
        return scopes.peek();
    }

    public void enterScope(Scope scope) {
        scopes.push(scope);
        AlbumBean.pushVars(scope, scriptEngine);
    }

    /** Leaves a scope entered earlier; scopes are left in reverse order of entry. */
    public void exitScope(Scope scope) {
        scopes.remove(scope);
        AlbumBean.popVars(scope, scriptEngine);
    }

    /**
     * The variables of the folder being made, as its own album object has them. Looked up after
     * the entered scopes.
     */
    public void setCurrentFolderScope(Scope scope) {
        currentFolderScope = scope;
    }

    /**
     * Looks a variable up: in the entered scopes from the innermost, each with its outer scopes,
     * then in the current folder's scope, then among the variables that scripts have set.
     * Returns UNDEFINED if none has it.
     */
    Object get(String name) {
        for (Scope scope : scopes) {
            for (Scope s = scope; s != null; s = s.getOuter()) {
                if (s.getMap().containsKey(name)) {
                    return s.getMap().get(name);
                }
            }
        }
        if (currentFolderScope != null && currentFolderScope.getMap().containsKey(name)) {
            return currentFolderScope.getMap().get(name);
        }
        Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
        return bindings.containsKey(name) ? Primitive.unwrap(bindings.get(name)) : UNDEFINED;
    }

    /**
     * Evaluates script code with every variable of the innermost scope and its outer scopes set in
     * the engine, inner ones winning, and returns the result.
     */
    Object eval(String code) throws ScriptException {
        Deque<Scope> chain = new ArrayDeque<>();
        for (Scope s = getScope(); s != null; s = s.getOuter()) {
            chain.push(s);
        }
        Map<String, Object> vars = new HashMap<>();
        for (Scope s : chain) {
            vars.putAll(s.getMap());
        }
        AlbumBean.setVars(vars, scriptEngine);
        return Primitive.unwrap(engine.doProcessExpression(code, scriptEngine));
    }
}
