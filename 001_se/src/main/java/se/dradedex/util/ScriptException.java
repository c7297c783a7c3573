package se.dradedex.util;

import java.io.File;

/**
 * A script exception that names the script file and the line where the error happened, made from
 * the exception that a script engine threw.
 */
public class ScriptException extends javax.script.ScriptException {

    public ScriptException(String message, String fileName, int lineNumber) {
        super(message, fileName, lineNumber);
    }

    /**
     * Rebuilds an engine's exception with the file and line number. The message is the engine's
     * own cause where it has one, so the position is not told twice.
     */
    public static ScriptException of(javax.script.ScriptException ex, File f, int lineNumber) {
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        ScriptException se = new ScriptException(message, f.getPath(), lineNumber);
        se.initCause(ex);
        return se;
    }
}
