package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.script.ScriptException;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.Scope;

/**
 * A template parsed once and evaluated for many pages. The template is text with:
 * <ul>
 * <li>{@code ${name}} - the printable value of a variable, nothing if it is null, the text as it
 * is if no scope has the variable;</li>
 * <li>{@code <%= expression %>} - the value of an expression in the skin's script language;</li>
 * <li>{@code <% code %>} - code run for its effect, e.g. to set variables;</li>
 * <li>{@code <ja:if exists="name">} or {@code <ja:if test="expression">} ... {@code </ja:if>} - the
 * content if the variable is set and not null, or if the expression is true (true, a non-zero
 * number, a non-empty text or another non-null value);</li>
 * <li>{@code <ja:row>} ... {@code </ja:row>} - the content once for each row of the index page being
 * made, and in it {@code <ja:col>} ... {@code </ja:col>} - the content once for each object of the
 * row, with the object's variables entered (imageNum, thumbPath, closeupPath, title...);</li>
 * <li>{@code <ja:ui>} ... {@code </ja:ui>} - the editor UI of a web page, left out of the page.</li>
 * </ul>
 */
public class AST {

    private static final Pattern TOKEN = Pattern.compile("<%|</?ja:|\\$\\{");
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_]\\w*)\\}");
    private static final Pattern START = Pattern.compile("<(ja:[\\w-]+)((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>");
    private static final Pattern END = Pattern.compile("</(ja:[\\w-]+)\\s*>");
    private static final Set<String> ELEMENTS = Set.of("ja:if", "ja:row", "ja:col");

    /** A piece of a template: T text, $ variable, = expression, % code, E element. */
    private static final class Node {
        final char kind;
        final String text;
        final Map<String, String> attributes;
        final List<Node> children;
        final int at;

        Node(char kind, String text, Map<String, String> attributes, List<Node> children, int at) {
            this.kind = kind;
            this.text = text;
            this.attributes = attributes;
            this.children = children;
            this.at = at;
        }
    }

    private final AlbumBean engine;
    private final String text;
    private final String name;
    private final List<Node> nodes;
    private int pos;

    public AST(AlbumBean engine, Section section) throws ElementException {
        this.engine = engine;
        text = section.toString();
        name = section.getName() != null ? section.getName() : "template";
        nodes = parse(null, 0);
    }

    /** Evaluates the template in the evaluator's current scopes and returns the page text. */
    public String eval(ASTEvaluator evaluator) throws ElementException, ScriptException {
        synchronized (evaluator) {
            StringBuilder out = new StringBuilder(text.length());
            eval(nodes, evaluator, out);
            return out.toString();
        }
    }

    /** Evaluates the template with vars entered as the innermost scope. */
    public String eval(ASTEvaluator evaluator, Scope vars) throws ElementException, ScriptException {
        synchronized (evaluator) {
            evaluator.enterScope(vars);
            try {
                return eval(evaluator);
            } finally {
                evaluator.exitScope(vars);
            }
        }
    }

    private List<Node> parse(String end, int start) throws ElementException {
        List<Node> list = new ArrayList<>();
        Matcher token = TOKEN.matcher(text);
        while (token.find(pos)) {
            int at = token.start();
            if (at > pos) {
                list.add(new Node('T', text.substring(pos, at), null, null, pos));
            }
            if (token.group().equals("<%")) {
                int close = text.indexOf("%>", at);
                if (close < 0) {
                    throw error("Missing %> for <%", at);
                }
                boolean expression = text.startsWith("<%=", at);
                list.add(new Node(expression ? '=' : '%', text.substring(at + (expression ? 3 : 2), close), null, null, at));
                pos = close + 2;
            } else if (token.group().equals("${")) {
                Matcher m = VARIABLE.matcher(text).region(at, text.length());
                boolean variable = m.lookingAt();
                list.add(variable ? new Node('$', m.group(1), null, null, at) : new Node('T', "${", null, null, at));
                pos = variable ? m.end() : at + 2;
            } else if (token.group().equals("</ja:")) {
                Matcher m = END.matcher(text).region(at, text.length());
                if (!m.lookingAt() || !m.group(1).equals(end)) {
                    throw error("Unexpected end tag", at);
                }
                pos = m.end();
                return list;
            } else {
                Matcher m = START.matcher(text).region(at, text.length());
                if (!m.lookingAt()) {
                    throw error("Unreadable tag", at);
                }
                String element = m.group(1);
                boolean empty = !m.group(3).isEmpty();
                pos = m.end();
                if (element.equals("ja:ui")) {
                    int close = empty ? pos : text.indexOf("</ja:ui>", pos);
                    if (close < 0) {
                        throw error("Missing </ja:ui>", at);
                    }
                    pos = empty ? pos : close + 8;
                    continue;
                }
                Map<String, String> attributes = Elements.parseAttributes(m.group(2));
                if (!ELEMENTS.contains(element)) {
                    throw error("Unknown element <" + element + ">", at);
                }
                if (element.equals("ja:if") && !attributes.containsKey("exists") && !attributes.containsKey("test")) {
                    throw error("<ja:if> needs an exists or a test attribute", at);
                }
                list.add(new Node('E', element, attributes, empty ? List.of() : parse(element, at), at));
            }
        }
        if (end != null) {
            throw error("Missing </" + end + ">", start);
        }
        if (pos < text.length()) {
            list.add(new Node('T', text.substring(pos), null, null, pos));
            pos = text.length();
        }
        return list;
    }

    private void eval(List<Node> nodes, ASTEvaluator ev, StringBuilder out) throws ElementException, ScriptException {
        for (Node n : nodes) {
            switch (n.kind) {
                case 'T':
                    out.append(n.text);
                    break;
                case '$':
                    Object value = ev.get(n.text);
                    if (value != ASTEvaluator.UNDEFINED && (value == null || Template.isPrintable(value))) {
                        out.append(value != null ? value : "");
                    } else {
                        out.append("${").append(n.text).append('}');
                    }
                    break;
                case '=':
                    Object result = script(n.text, n.at, ev);
                    if (result != null) {
                        out.append(result);
                    }
                    break;
                case '%':
                    script(n.text, n.at, ev);
                    break;
                default:
                    element(n, ev, out);
            }
        }
    }

    private void element(Node n, ASTEvaluator ev, StringBuilder out) throws ElementException, ScriptException {
        switch (n.text) {
            case "ja:if":
                String exists = n.attributes.get("exists");
                Object value = exists != null ? ev.get(exists) : script(n.attributes.get("test"), n.at, ev);
                if (exists != null ? value != null && value != ASTEvaluator.UNDEFINED : isTrue(value)) {
                    eval(n.children, ev, out);
                }
                break;
            case "ja:row":
                for (ev.row = 0; ev.row < engine.currentRows; ev.row++) {
                    eval(n.children, ev, out);
                }
                ev.row = 0;
                break;
            default: // ja:col
                AlbumObject[] objects = engine.currentObjects;
                if (objects == null) {
                    throw error("<ja:col> outside an index page", n.at);
                }
                int cols = engine.getCols();
                for (int i = ev.row * cols, last = Math.min(i + cols, engine.indexImageCount); i < last; i++) {
                    Scope vars = objects[engine.indexNum * engine.imagesPerIndex + i].getVars();
                    ev.enterScope(vars);
                    try {
                        eval(n.children, ev, out);
                    } finally {
                        ev.exitScope(vars);
                    }
                }
        }
    }

    /** Runs script code; errors tell the template and its line. */
    private Object script(String code, int at, ASTEvaluator ev) throws ScriptException {
        try {
            return ev.eval(code);
        } catch (ScriptException ex) {
            ScriptException located = new ScriptException(ex.getMessage(), name,
                    Elements.lineOf(text, at) + Math.max(ex.getLineNumber(), 1) - 1);
            located.initCause(ex);
            throw located;
        }
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        }
        return value != null;
    }

    private ElementException error(String message, int at) {
        return new ElementException(message + " in " + name + " at line " + Elements.lineOf(text, at));
    }
}
