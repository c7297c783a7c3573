package se.dradedex.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

/**
 * A variable scope of the template engine and the scripts: a named map of local variables with
 * an outer scope. Reading a variable looks in the local variables first and then outwards
 * through the outer scopes; writing and removing touch the local variables only, so a local
 * variable hides an outer one of the same name (even when its value is null).
 * <p>
 * Seen as a whole map (size, keySet, entrySet, values), a scope holds every variable it can see;
 * those views are copies taken when asked for. Equality is identity: a scope usually holds itself
 * (as "current"), which content-based hashing could not handle.
 */
public class Scope extends AbstractMap<String, Object> implements Bindings {

    private final Map<String, Object> map;
    private Scope outer;
    private String name;

    /**
     * An empty scope with no outer scope.
     */
    public Scope() {
        this(new PrintSafeHashMap<>(), null);
    }

    /**
     * An empty scope inside the given one.
     */
    public Scope(Scope outer) {
        this(new PrintSafeHashMap<>(), outer);
    }

    /**
     * A scope whose local variables are the given map itself (not a copy), with no outer scope.
     */
    public Scope(Map<String, Object> map) {
        this(map, null);
    }

    private Scope(Map<String, Object> map, Scope outer) {
        this.map = map;
        this.outer = outer;
    }

    /**
     * Names the scope, for debugging.
     *
     * @return this scope
     */
    public Scope name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public Scope getOuter() {
        return outer;
    }

    public void setOuter(Scope outer) {
        this.outer = outer;
    }

    /**
     * The local variables, without those of the outer scopes.
     */
    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    public Object get(Object key) {
        for (Scope s = this; s != null; s = s.outer) {
            Object value = s.map.get(key);
            if (value != null || s.map.containsKey(key)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public boolean containsKey(Object key) {
        for (Scope s = this; s != null; s = s.outer) {
            if (s.map.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the value only when there is one, so that a missing value stays undefined. */
    public void putNotNull(String key, Object value) {
        if (value != null) {
            put(key, value);
        }
    }

    /**
     * Sets a local variable.
     *
     * @return the local variable's previous value
     */
    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    /**
     * Removes a local variable; an outer variable of the same name becomes visible.
     */
    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    /**
     * Removes the local variables.
     */
    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean isEmpty() {
        for (Scope s = this; s != null; s = s.outer) {
            if (!s.map.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size() {
        return visible().size();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return visible().entrySet();
    }

    /**
     * All variables this scope sees, the inner ones over the outer ones.
     */
    private Map<String, Object> visible() {
        Map<String, Object> all = outer != null ? outer.visible() : new HashMap<>();
        all.putAll(map);
        return all;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * The names of this scope and its outer scopes, e.g. "Scope[Slide < IndexVars < Globals]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Scope[");
        for (Scope s = this; s != null; s = s.outer) {
            sb.append(s.name).append(s.outer != null ? " < " : "]");
        }
        return sb.toString();
    }
}
