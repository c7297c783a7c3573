package se.dradedex.milenix;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.github.cliftonlabs.json_simple.Jsonable;

/**
 * Writes values as compact JSON, the way XMLEncoder writes them as XML: maps become objects (in
 * the map's own key order), collections and arrays become arrays, and JavaBeans (public classes
 * with a public no-argument constructor, outside the JDK) become objects of their class name and
 * of their properties that have both a getter and a setter, leaving out a property whose value
 * equals the bean itself. Strings, numbers, booleans and null are
 * written as such, enums by name, dates as milliseconds, files as paths, Jsonable values as they
 * write themselves, and anything else as its toString(). A value met again inside itself is
 * written as null. Equal settings always give the same text, so the result can be hashed.
 */
public class JSONEncoder {

    private final Set<Object> open = Collections.newSetFromMap(new IdentityHashMap<>());

    public String serialize(Object value) throws IOException {
        StringWriter w = new StringWriter();
        write(value, w);
        return w.toString();
    }

    private void write(Object value, Writer w) throws IOException {
        if (value == null) {
            w.write("null");
        } else if (value instanceof Boolean) {
            w.write(value.toString());
        } else if (value instanceof Number n) {
            boolean finite = !(n instanceof Double || n instanceof Float) || Double.isFinite(n.doubleValue());
            w.write(finite ? n.toString() : "null");
        } else if (value instanceof CharSequence || value instanceof Character) {
            writeString(value.toString(), w);
        } else if (value instanceof Enum<?> e) {
            writeString(e.name(), w);
        } else if (value instanceof Date d) {
            w.write(Long.toString(d.getTime()));
        } else if (value instanceof File f) {
            writeString(f.getPath(), w);
        } else if (value instanceof Jsonable j) {
            j.toJson(w);
        } else if (!open.add(value)) {
            w.write("null");
        } else {
            try {
                writeContainer(value, w);
            } finally {
                open.remove(value);
            }
        }
    }

    private void writeContainer(Object value, Writer w) throws IOException {
        if (value instanceof Map<?, ?> map) {
            w.write('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                first = writeMember(String.valueOf(e.getKey()), e.getValue(), first, w);
            }
            w.write('}');
        } else if (value instanceof Iterable<?> it) {
            w.write('[');
            boolean first = true;
            for (Object o : it) {
                if (!first) w.write(',');
                write(o, w);
                first = false;
            }
            w.write(']');
        } else if (value.getClass().isArray()) {
            w.write('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) w.write(',');
                write(Array.get(value, i), w);
            }
            w.write(']');
        } else if (isBean(value.getClass())) {
            w.write('{');
            boolean first = writeMember("class", value.getClass().getName(), true, w);
            try {
                for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
                    Object v = pd.getReadMethod() != null && pd.getWriteMethod() != null ? pd.getReadMethod().invoke(value) : value;
                    if (!value.equals(v)) {
                        first = writeMember(pd.getName(), v, first, w);
                    }
                }
            } catch (IntrospectionException | ReflectiveOperationException ex) {
                throw new IOException("Can't encode " + value.getClass().getName() + ": " + ex, ex);
            }
            w.write('}');
        } else {
            writeString(value.toString(), w);
        }
    }

    private boolean writeMember(String name, Object value, boolean first, Writer w) throws IOException {
        if (!first) w.write(',');
        writeString(name, w);
        w.write(':');
        write(value, w);
        return false;
    }

    private static boolean isBean(Class<?> c) {
        if (!Modifier.isPublic(c.getModifiers()) || c.getName().startsWith("java.") || c.getName().startsWith("javax.")) {
            return false;
        }
        try {
            c.getConstructor();
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    private static void writeString(String s, Writer w) throws IOException {
        w.write('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': w.write("\\\""); break;
                case '\\': w.write("\\\\"); break;
                case '\n': w.write("\\n"); break;
                case '\r': w.write("\\r"); break;
                case '\t': w.write("\\t"); break;
                default:
                    // Control characters, and the line separators that JavaScript does not allow
                    // in strings, are escaped.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        w.write(String.format("\\u%04x", (int) c));
                    } else {
                        w.write(c);
                    }
            }
        }
        w.write('"');
    }
}
