package se.dradedex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap that can be printed even when it holds itself, directly or through other maps, as
 * template variables often do: a map met again while it is being printed shows as "{...}".
 */
public class PrintSafeHashMap<K, V> extends HashMap<K, V> {

    private static final ThreadLocal<Set<Object>> printing =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    public PrintSafeHashMap() {
    }

    public PrintSafeHashMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    @Override
    public String toString() {
        Set<Object> open = printing.get();
        if (!open.add(this)) {
            return "{...}";
        }
        try {
            return super.toString();
        } finally {
            open.remove(this);
        }
    }
}
