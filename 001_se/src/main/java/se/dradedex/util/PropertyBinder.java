package se.dradedex.util;

import java.awt.Color;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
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
 * Reads/writes variables of a map, such as project settings or skin variables, to/from GUIs.
 * A variable belongs to the component in the like-named field of a {@link JComponentHolder},
 * with the conventions of {@link BeanBinder}: only fields that are neither private nor protected
 * take part, and values are kept in their string form, as in a properties file. A field holding
 * another JComponentHolder (a nested panel) is bound with the same map. A field marked
 * {@link Bound} is bound too; a Rectangle's string form is "x,y,width,height".
 */
public class PropertyBinder {

    private PropertyBinder() {
    }

    /**
     * Puts the variables into the components of the holder. A component with no variable of its
     * name, or given a value it can't take (such as "abc" for a slider), stays as it is.
     */
    public static void syncUI(Map<?, ?> vars, JComponentHolder holder) {
        walk(holder, true, (field, owner, comp) -> {
            if (vars.containsKey(field.getName())) {
                try {
                    setValue(comp, vars.get(field.getName()));
                } catch (IllegalArgumentException ex) {
                    // Unparsable value: the component keeps its value
                }
            }
        });
    }

    /**
     * The values of the components of the holder, by field name.
     */
    public static Properties getProperties(JComponentHolder holder) {
        return getProperties(holder, new Properties());
    }

    /**
     * Adds the values of the components of the holder to props, replacing values of the same
     * names. Fields marked {@link IgnoreRead} are left out, as are components with no value (a
     * button group with no selected button).
     *
     * @return props
     */
    public static Properties getProperties(JComponentHolder holder, Properties props) {
        walk(holder, true, (field, owner, comp) -> {
            String value = field.isAnnotationPresent(IgnoreRead.class) ? null : getValue(comp);
            if (value != null) {
                props.setProperty(field.getName(), value);
            }
        });
        return props;
    }

    interface Visitor {
        void visit(Field field, Object owner, Object comp);
    }

    /**
     * Visits the bound fields of the holder and of the holders nested in it, with the object
     * holding each and its value. Each holder is visited once, as nested panels often refer back to
     * the panels around them. With withBound, a field marked {@link Bound} is visited itself,
     * whatever it holds ({@link MapBinder}).
     */
    static void walk(JComponentHolder holder, boolean withBound, Visitor visitor) {
        walk(holder, withBound, visitor, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static void walk(Object holder, boolean withBound, Visitor visitor, Set<Object> visited) {
        if (!visited.add(holder)) {
            return;
        }
        for (Field field : BeanBinder.getFields(holder.getClass())) {
            int mods = field.getModifiers();
            if (Modifier.isPrivate(mods) || Modifier.isProtected(mods) || field.isSynthetic()) {
                continue;
            }
            Object comp;
            try {
                field.setAccessible(true);
                comp = field.get(holder);
            } catch (IllegalAccessException ex) {
                throw new BeanBinderException(ex);
            }
            if ((withBound && field.isAnnotationPresent(Bound.class)) || comp instanceof PersistentList || comp instanceof PersistentChoice) {
                visitor.visit(field, holder, comp);
            } else if (comp instanceof JComponentHolder) {
                walk(comp, withBound, visitor, visited);
            } else if (comp instanceof JComponent || comp instanceof ButtonGroup) {
                visitor.visit(field, holder, comp);
            }
        }
    }

    /**
     * Puts a value into a component. Text is set as it is, toggle buttons are selected by "true",
     * combo boxes select the item that equals the value, or whose value ({@link Item}), name
     * (enums) or string is the value's string, and button groups select the button whose action
     * command is the value.
     */
    @SuppressWarnings("unchecked")
    private static void setValue(Object comp, Object value) {
        String s = value == null ? "" : value instanceof Set ? StringUtil.setToString((Set<?>) value) : value.toString();
        if (comp instanceof PersistentList) {
            List<String> list = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    list.add(String.valueOf(o));
                }
            } else {
                for (String part : s.split(",")) {
                    if (!part.isEmpty()) {
                        list.add(part);
                    }
                }
            }
            ((PersistentList) comp).setContent(list);
        } else if (comp instanceof PersistentChoice) {
            ((PersistentChoice) comp).setChoice(s);
        } else if (comp instanceof Rectangle) {
            String[] xywh = s.split(",");
            ((Rectangle) comp).setBounds(Integer.parseInt(xywh[0].trim()), Integer.parseInt(xywh[1].trim()),
                    Integer.parseInt(xywh[2].trim()), Integer.parseInt(xywh[3].trim()));
        } else if (comp instanceof JColorSelector) {
            if (value instanceof Color) {
                ((JColorSelector) comp).setColor((Color) value);
            } else {
                ((JColorSelector) comp).setColor(s);
            }
        } else if (comp instanceof JTextComponent) {
            ((JTextComponent) comp).setText(s);
        } else if (comp instanceof JComboBox) {
            JComboBox<Object> cb = (JComboBox<Object>) comp;
            for (int i = 0; i < cb.getItemCount(); i++) {
                Object item = cb.getItemAt(i);
                Object key = item instanceof Item ? ((Item) item).value : item instanceof Enum ? ((Enum<?>) item).name() : item;
                if (item != null && (item.equals(value) || String.valueOf(key).equals(s))) {
                    if (cb.getSelectedIndex() != i) {
                        cb.setSelectedIndex(i);
                    }
                    return;
                }
            }
            // An editable combo box takes any value; others ignore values not in the list
            cb.setSelectedItem(value);
        } else if (comp instanceof JSlider) {
            ((JSlider) comp).setValue(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s.trim()));
        } else if (comp instanceof JSpinner) {
            JSpinner spinner = (JSpinner) comp;
            Object current = spinner.getValue();
            Object v = value;
            // Numbers are given the type of the spinner model's numbers
            if (current instanceof Number && !current.getClass().isInstance(value)) {
                String n = s.trim();
                v = current instanceof Integer ? Integer.valueOf(n) : current instanceof Long ? Long.valueOf(n)
                        : current instanceof Float ? Float.valueOf(n) : (Object) Double.valueOf(n);
            }
            spinner.setValue(v);
        } else if (comp instanceof JToggleButton) {
            ((JToggleButton) comp).setSelected("true".equals(s));
        } else if (comp instanceof ButtonGroup) {
            ButtonGroup bg = (ButtonGroup) comp;
            for (Enumeration<AbstractButton> buttons = bg.getElements(); buttons.hasMoreElements(); ) {
                AbstractButton button = buttons.nextElement();
                if (s.equals(button.getActionCommand())) {
                    bg.setSelected(button.getModel(), true);
                    break;
                }
            }
        }
    }

    /**
     * The value of a component in string form, or null if it has none.
     */
    static String getValue(Object comp) {
        if (comp instanceof PersistentList) {
            return String.join(",", ((PersistentList) comp).getContent());
        } else if (comp instanceof PersistentChoice) {
            return ((PersistentChoice) comp).getChoice();
        } else if (comp instanceof Rectangle) {
            Rectangle r = (Rectangle) comp;
            return r.x + "," + r.y + "," + r.width + "," + r.height;
        } else if (comp instanceof JColorSelector) {
            return ((JColorSelector) comp).getHTMLColor();
        } else if (comp instanceof JTextComponent) {
            return ((JTextComponent) comp).getText();
        } else if (comp instanceof JComboBox) {
            Object sel = ((JComboBox<?>) comp).getSelectedItem();
            if (sel instanceof Item) {
                return String.valueOf(((Item) sel).value);
            }
            return sel instanceof Enum ? ((Enum<?>) sel).name() : sel != null ? sel.toString() : null;
        } else if (comp instanceof JSlider) {
            return String.valueOf(((JSlider) comp).getValue());
        } else if (comp instanceof JSpinner) {
            return String.valueOf(((JSpinner) comp).getValue());
        } else if (comp instanceof JToggleButton) {
            return String.valueOf(((JToggleButton) comp).isSelected());
        } else if (comp instanceof ButtonGroup) {
            ButtonModel selection = ((ButtonGroup) comp).getSelection();
            return selection != null ? selection.getActionCommand() : null;
        }
        return null;
    }
}
