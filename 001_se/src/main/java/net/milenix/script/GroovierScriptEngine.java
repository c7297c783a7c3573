package net.milenix.script;

import groovy.lang.GroovyClassLoader;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;

/**
 * The Groovy engine that can remember the imports of earlier evaluations, so that a console user
 * imports a package once and uses it in every later expression.
 */
public class GroovierScriptEngine extends GroovyScriptEngineImpl {

    private static final Pattern IMPORT = Pattern.compile("^[ \\t]*import[ \\t]+(?:static[ \\t]+)?[\\w.]+(?:\\.\\*)?(?:[ \\t]+as[ \\t]+\\w+)?[ \\t]*;?[ \\t]*$", Pattern.MULTILINE);

    private boolean rememberImports;
    private final Set<String> imports = new LinkedHashSet<>();

    public GroovierScriptEngine(GroovyClassLoader loader) {
        super(loader);
    }

    public void setRememberImports(boolean rememberImports) {
        this.rememberImports = rememberImports;
    }

    /**
     * With remembered imports, the script's import lines are taken out and all imports so far are
     * put in front on the script's first line, so line numbers in errors stay right.
     */
    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        if (!rememberImports) {
            return super.eval(script, context);
        }
        Matcher m = IMPORT.matcher(script);
        StringBuilder body = new StringBuilder();
        while (m.find()) {
            String statement = m.group().trim();
            imports.add(statement.endsWith(";") ? statement : statement + ";");
            m.appendReplacement(body, "");
        }
        m.appendTail(body);
        return super.eval(String.join(" ", imports) + " " + body, context);
    }
}
