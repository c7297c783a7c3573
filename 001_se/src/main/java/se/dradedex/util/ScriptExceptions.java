package se.dradedex.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/**
 * Keeps the name of the script file a script engine runs in the engine's {@link
 * ScriptEngine#FILENAME} attribute, so that its script exceptions name the file. Scripts may run
 * other scripts, so the names are stacked: each push must be followed by a pop.
 */
public class ScriptExceptions {

    /** Per engine, the file names that pushes replaced */
    private static final Map<ScriptEngine, Deque<Optional<Object>>> replaced =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ScriptExceptions() {
    }

    public static void pushFileName(File f, ScriptEngine engine) {
        replaced.computeIfAbsent(engine, e -> new ArrayDeque<>())
                .push(Optional.ofNullable(engine.get(ScriptEngine.FILENAME)));
        engine.put(ScriptEngine.FILENAME, f.getPath());
    }

    /**
     * Puts back the file name that the last push replaced.
     */
    public static void popFileName(ScriptEngine engine) {
        Deque<Optional<Object>> names = replaced.get(engine);
        Optional<Object> previous = names != null ? names.poll() : null;
        if (previous != null && previous.isPresent()) {
            engine.put(ScriptEngine.FILENAME, previous.get());
        } else {
            engine.getBindings(ScriptContext.ENGINE_SCOPE).remove(ScriptEngine.FILENAME);
        }
    }
}
