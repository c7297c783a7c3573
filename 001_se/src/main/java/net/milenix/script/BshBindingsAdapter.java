/*
 * Presents a Scope as javax.script Bindings for BeanShell, converting values at the boundary. put
 * unwraps BeanShell Primitive values before storing them, while get, remove and put's returned old
 * value rewrap Boolean and Number results as Primitive. keySet, values and entrySet come straight
 * from the Scope without conversion.
 */
package net.milenix.script;

import bsh.Primitive;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

import se.dradedex.util.Scope;

class BshBindingsAdapter implements Bindings {

    /**
     * Leaves the Scope null, so setRealBindings must be called before any map operation.
     */
    public BshBindingsAdapter() {
    }

    public BshBindingsAdapter(Scope realBindings) {
        this.realBindings = realBindings;
    }

    public Scope getRealBindings() {
        return realBindings;
    }

    public BshBindingsAdapter setRealBindings(Scope realBindings) {
        this.realBindings = realBindings;
        return this;
    }

    /**
     * Static, so they total puts and wraps across every instance. getCounter rises on each wrap
     * call, including those made by put and remove.
     */
    public static int getCounter;
    public static int putCounter;
    private Scope realBindings;

    public Object put(String name, Object value) {
        value = Primitive.unwrap(value);
        if ("_title".equals(value)) {
            Thread.dumpStack();
        }
        putCounter++;
        // Putting the BeanShell namespace entry throws unless the scope's name is the Globals
        // string.
        if ("org_beanshell_engine_namespace".equals(name)
                && "Globals" != realBindings.getName()) {
            throw new RuntimeException("BeanShell trying to put namespace in " + realBindings);
        }
        return wrap(realBindings.put(name, value));
    }

    public void putAll(Map<? extends String, ? extends Object> toMerge) {
        for (Map.Entry<? extends String, ? extends Object> e : toMerge.entrySet()) {
            // Unwraps Primitive values as put does, but stores without wrapping a return value, so
            // getCounter does not change here.
            Object value = e.getValue();
            if (value instanceof Primitive)
                value = ((Primitive) value).getValue();
            realBindings.put(e.getKey(), value);
            putCounter++;
        }
    }

    public boolean containsKey(Object key) {
        return realBindings.containsKey(key);
    }

    public Object get(Object key) {
        return wrap(realBindings.get(key));
    }

    public Object remove(Object key) {
        return wrap(realBindings.remove(key));
    }

    public int size() {
        return realBindings.size();
    }

    public boolean isEmpty() {
        return realBindings.isEmpty();
    }

    public boolean containsValue(Object value) {
        return realBindings.containsValue(value);
    }

    public void clear() {
        realBindings.clear();
    }

    public Set<String> keySet() {
        return realBindings.keySet();
    }

    public Collection<Object> values() {
        return realBindings.values();
    }

    public Set<Entry<String, Object>> entrySet() {
        return realBindings.entrySet();
    }

    private Object wrap(Object o) {
        getCounter++;
        // An Integer 5 becomes a Primitive of type int, since unboxType maps the wrapper class to
        // its primitive. Strings and other objects pass through unchanged.
        if (o instanceof Boolean || o instanceof Number)
            o = Primitive.wrap(o, Primitive.unboxType(o.getClass()));
        return o;
    }

}
