package se.dradedex.util;

import java.awt.Color;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.milenix.util.Parameters;

import se.dradedex.util.annotations.Bean;
import se.dradedex.util.annotations.CallOrder;
import se.dradedex.util.annotations.Unbound;

/**
 * Copies properties in text form (command line options, project files) into beans: each
 * property goes to the setter of its name, converted to the setter's type.
 */
public class BeanBinderBase {

    /**
     * Reads command line options: "-name value" gives name=value, and an option followed by
     * another option or by nothing, such as "-help", gives name=true. Arguments that belong to no
     * option, such as a project file to open, are left out.
     */
    public static Properties parseArgsOptions(String[] args) {
        Properties props = new Properties();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-") && args[i].length() > 1) {
                String name = args[i].substring(1);
                boolean hasValue = i + 1 < args.length && (!args[i + 1].startsWith("-") || args[i + 1].matches("-[\\d.].*"));
                props.setProperty(name, hasValue ? args[++i] : "true");
            }
        }
        return props;
    }

    /**
     * Sets the properties of the bean that have a public setter, in the order of
     * {@link CallOrder}; other properties are ignored, as are setters marked {@link Unbound}. A
     * value is converted to the setter's type: numbers, booleans, enums (by name), colors
     * (#aarrggbb or #rrggbb), lists and sets (comma separated), maps and Parameters (key=value,
     * comma separated) and types made from a string (valueOf(String) or a String constructor).
     * Values that can't be converted are skipped. For a setter marked {@link Bean}, the
     * properties "name.x" are set on the bean of that property.
     *
     * @throws BeanBinderException if a setter fails
     */
    public static void setProperties(Object bean, Properties props) {
        Set<String> done = new HashSet<>();
        for (Method method : orderByCallOrder(bean.getClass().getMethods())) {
            String name = method.getName().startsWith("set") ? propertyName(method.getName()) : "";
            if (!method.getName().startsWith("set") || method.getParameterCount() != 1 || done.contains(name)
                    || Modifier.isStatic(method.getModifiers()) || method.isAnnotationPresent(Unbound.class)) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            Object value;
            try {
                if (method.isAnnotationPresent(Bean.class)) {
                    value = getNestedBean(bean, name, type, props);
                } else {
                    String s = props.getProperty(name);
                    value = s != null ? convert(s, type) : null;
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                continue; // Not a value of this type
            }
            if (value != null) {
                try {
                    method.invoke(bean, value);
                    done.add(name);
                } catch (InvocationTargetException ex) {
                    throw new BeanBinderException(name + ": " + ex.getCause(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new BeanBinderException(ex);
                }
            }
        }
    }

    /**
     * The bean of the property with the properties "name.x" set on it, or null if there are
     * none. The bean is the one the getter returns, or a new one.
     */
    private static Object getNestedBean(Object bean, String name, Class<?> type, Properties props) throws ReflectiveOperationException {
        Properties nested = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(name + ".")) {
                nested.setProperty(key.substring(name.length() + 1), props.getProperty(key));
            }
        }
        if (nested.isEmpty()) {
            return null;
        }
        Object value = bean.getClass().getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1)).invoke(bean);
        if (value == null) {
            value = type.getConstructor().newInstance();
        }
        setProperties(value, nested);
        return value;
    }

    /**
     * The string converted to the type, or null if there is no conversion to it.
     */
    private static Object convert(String s, Class<?> type) throws ReflectiveOperationException {
        if (type == String.class) {
            return s;
        }
        type = MethodType.methodType(type).wrap().returnType(); // int -> Integer etc.
        s = s.trim();
        if (type == Color.class) {
            return Colors.fromHexColor(s);
        } else if (List.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<>(s.isEmpty() ? List.of() : Arrays.asList(s.split(" *, *")));
        } else if (Set.class.isAssignableFrom(type) && type.isAssignableFrom(LinkedHashSet.class)) {
            return StringUtil.stringToSet(s);
        } else if (Map.class.isAssignableFrom(type) && type.isAssignableFrom(Parameters.class)) {
            return stringToMap(s);
        }
        try {
            return type.getMethod("valueOf", String.class).invoke(null, s);
        } catch (NoSuchMethodException ex) {
            try {
                return type.getConstructor(String.class).newInstance(s);
            } catch (NoSuchMethodException ex1) {
                return null;
            }
        }
    }

    /**
     * Reads the form of StringUtil.mapToString: key=value pairs separated by commas, in which "\"
     * escapes the next character.
     */
    private static Parameters stringToMap(String s) {
        Parameters map = new Parameters();
        StringBuilder key = new StringBuilder(), value = null;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (c == '\\' && i + 1 < s.length()) {
                (value != null ? value : key).append(s.charAt(++i));
            } else if (c == '=' && value == null) {
                value = new StringBuilder();
            } else if (c == ',') {
                if (key.length() > 0) {
                    map.put(key.toString(), value != null ? value.toString() : "");
                }
                key.setLength(0);
                value = null;
            } else {
                (value != null ? value : key).append(c);
            }
        }
        return map;
    }

    /**
     * The property of a getter or setter name: "setTitle", "getTitle" and "isTitle" give
     * "title". Only the first letter is made lower case, so "getURL" gives "uRL".
     */
    protected static String propertyName(String methodName) {
        String s = methodName.substring(methodName.startsWith("is") ? 2 : 3);
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The methods with those marked {@link CallOrder} first, by their order, then the others in
     * the order given.
     */
    protected static Method[] orderByCallOrder(Method[] methods) {
        Method[] ordered = methods.clone();
        Arrays.sort(ordered, Comparator.comparingInt(m -> m.isAnnotationPresent(CallOrder.class)
                ? m.getAnnotation(CallOrder.class).value() : Integer.MAX_VALUE));
        return ordered;
    }
}
