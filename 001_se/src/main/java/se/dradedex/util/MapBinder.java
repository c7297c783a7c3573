package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.IgnoreRead;

/**
 * Reads/writes a map of typed values, such as the properties of an album object, to/from GUIs.
 * Like {@link PropertyBinder}, a value belongs to the like-named component field of a
 * {@link JComponentHolder}, but values keep their types: a check box gives a Boolean and a slider
 * an Integer. A field marked {@link Bound} is bound itself: its value is the map value.
 */
public class MapBinder {

    private MapBinder() {
    }

    /**
     * Puts the values of the map into the components and bound fields of the holder.
     */
    public static void syncUI(Map<String, ?> map, JComponentHolder holder) {
        PropertyBinder.syncUI(map, holder);
        walk(holder, (name, field, owner) -> {
            if (field.isAnnotationPresent(Bound.class) && map.containsKey(name)) {
                try {
                    field.set(owner, map.get(name));
                } catch (IllegalAccessException | IllegalArgumentException ex) {
                    // A value of the wrong type leaves the field as it is
                }
            }
        }, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * The values of the components and bound fields of the holder, by field name. Fields marked
     * {@link IgnoreRead} and components without a value are left out.
     */
    public static Map<String, Object> getMap(JComponentHolder holder) {
        Map<String, Object> map = new HashMap<>();
        walk(holder, (name, field, owner) -> {
            try {
                Object value = field.get(owner);
                if (!field.isAnnotationPresent(Bound.class)) {
                    value = getValue(value);
                }
                if (value != null && !field.isAnnotationPresent(IgnoreRead.class)) {
                    map.put(name, value);
                }
            } catch (IllegalAccessException ex) {
                throw new BeanBinderException(ex);
            }
        }, Collections.newSetFromMap(new IdentityHashMap<>()));
        return map;
    }

    private interface Visitor {
        void visit(String name, Field field, Object owner);
    }

    /**
     * Visits the fields of the holder and of the holders nested in it that are neither private
     * nor protected and hold a component or are marked {@link Bound}.
     */
    private static void walk(Object holder, Visitor visitor, Set<Object> visited) {
        if (!visited.add(holder)) {
            return;
        }
        for (Field field : BeanBinder.getFields(holder.getClass())) {
            int mods = field.getModifiers();
            if (Modifier.isPrivate(mods) || Modifier.isProtected(mods) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object comp = field.get(holder);
                if (field.isAnnotationPresent(Bound.class) || comp instanceof PersistentList || comp instanceof PersistentChoice) {
                    visitor.visit(field.getName(), field, holder);
                } else if (comp instanceof JComponentHolder) {
                    walk(comp, visitor, visited);
                } else if (comp instanceof JComponent || comp instanceof ButtonGroup) {
                    visitor.visit(field.getName(), field, holder);
                }
            } catch (IllegalAccessException ex) {
                throw new BeanBinderException(ex);
            }
        }
    }

    /**
     * The typed value of a component, or null if it has none.
     */
    private static Object getValue(Object comp) {
        if (comp instanceof PersistentList) {
            return ((PersistentList) comp).getContent();
        } else if (comp instanceof PersistentChoice) {
            return ((PersistentChoice) comp).getChoice();
        } else if (comp instanceof JColorSelector) {
            return ((JColorSelector) comp).getHTMLColor();
        } else if (comp instanceof JTextComponent) {
            return ((JTextComponent) comp).getText();
        } else if (comp instanceof JComboBox) {
            Object sel = ((JComboBox<?>) comp).getSelectedItem();
            return sel instanceof Item ? ((Item) sel).value : sel;
        } else if (comp instanceof JSlider) {
            return ((JSlider) comp).getValue();
        } else if (comp instanceof JSpinner) {
            return ((JSpinner) comp).getValue();
        } else if (comp instanceof JToggleButton) {
            return ((JToggleButton) comp).isSelected();
        } else if (comp instanceof ButtonGroup) {
            ButtonModel selection = ((ButtonGroup) comp).getSelection();
            return selection != null ? selection.getActionCommand() : null;
        }
        return null;
    }
}
