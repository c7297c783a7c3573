package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The languages a skin's scripts and the system console can be written in. BeanShell is always
 * there; the others are there when their engine is on the class path.
 */
public enum ScriptLanguage {
    BEANSHELL("BeanShell", "bsh", "text/java", "bsh.engine.BshScriptEngineFactory"),
    GROOVY("Groovy", "groovy", "text/groovy", "org.codehaus.groovy.jsr223.GroovyScriptEngineFactory"),
    JAVASCRIPT("ECMAScript", "js", "text/javascript", "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");

    private final String languageName;
    private final String extension;
    private final String mimeType;
    private final String factoryClass;

    ScriptLanguage(String languageName, String extension, String mimeType, String factoryClass) {
        this.languageName = languageName;
        this.extension = extension;
        this.mimeType = mimeType;
        this.factoryClass = factoryClass;
    }

    /** The language's name as its script engine factory gives it, e.g. "ECMAScript". */
    public String getLanguageName() {
        return languageName;
    }

    /** The script file extension, e.g. "bsh" for init.bsh. */
    public String getExtension() {
        return extension;
    }

    /** The syntax style of the language in a code editor. */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * The engine name for ScriptEngineManager.getEngineByName, also the value of a skin's
     * "scriptLanguage" property: the constant's name in lower case, e.g. "groovy".
     */
    public String getLookupName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return languageName;
    }

    /** Returns the language of a script file extension, or null if no language has it. */
    public static ScriptLanguage extensionOf(String extension) {
        for (ScriptLanguage sl : values()) {
            if (sl.extension.equalsIgnoreCase(extension)) {
                return sl;
            }
        }
        return null;
    }

    /** The extensions of the languages whose engine is on the class path, BeanShell's first. */
    public static List<String> getSupportedExtensions() {
        List<String> extensions = new ArrayList<>();
        for (ScriptLanguage sl : values()) {
            try {
                Class.forName(sl.factoryClass, false, ScriptLanguage.class.getClassLoader());
                extensions.add(sl.extension);
            } catch (ClassNotFoundException | LinkageError ex) {
                // The engine is not installed
            }
        }
        return extensions;
    }
}
