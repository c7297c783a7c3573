package se.dradedex.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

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
        PropertyBinder.walk(holder, true, (field, owner, comp) -> {
            if (field.isAnnotationPresent(Bound.class) && map.containsKey(field.getName())) {
                try {
                    field.set(owner, map.get(field.getName()));
                } catch (IllegalAccessException | IllegalArgumentException ex) {
                    // A value of the wrong type leaves the field as it is
                }
            }
        });
    }

    /**
     * The values of the components and bound fields of the holder, by field name. Fields marked
     * {@link IgnoreRead} and components without a value are left out.
     */
    public static Map<String, Object> getMap(JComponentHolder holder) {
        Map<String, Object> map = new HashMap<>();
        PropertyBinder.walk(holder, true, (field, owner, comp) -> {
            Object value = field.isAnnotationPresent(Bound.class) ? comp : getValue(comp);
            if (value != null && !field.isAnnotationPresent(IgnoreRead.class)) {
                map.put(field.getName(), value);
            }
        });
        return map;
    }

    /**
     * The typed value of a component, or null if it has none. Colours, texts and button groups
     * have the string values of {@link PropertyBinder}.
     */
    private static Object getValue(Object comp) {
        if (comp instanceof PersistentList) {
            return ((PersistentList) comp).getContent();
        } else if (comp instanceof PersistentChoice) {
            return ((PersistentChoice) comp).getChoice();
        } else if (comp instanceof JComboBox) {
            Object sel = ((JComboBox<?>) comp).getSelectedItem();
            return sel instanceof Item ? ((Item) sel).value : sel;
        } else if (comp instanceof JSlider) {
            return ((JSlider) comp).getValue();
        } else if (comp instanceof JSpinner) {
            return ((JSpinner) comp).getValue();
        } else if (comp instanceof JToggleButton) {
            return ((JToggleButton) comp).isSelected();
        }
        return PropertyBinder.getValue(comp);
    }
}
