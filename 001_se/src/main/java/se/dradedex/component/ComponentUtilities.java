/*
 * Ties the enabled state of Swing components to a toggle button's selection or to a combo box
 * value, and lets callers veto those automatic changes. Vetoes are kept as a set in a client
 * property of each component, and the listeners skip any component whose set is present.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ComponentUtilities {

    private static final String ENABLED_VETOS_KEY = "enabledVetos";

    /**
     * Add a veto on enabling the component. While any veto is set, changes to
     * the enabled status will be ignored.
     * @param comp The component to veto
     * @param veto The reason (just an identifier)
     */
    public static void addEnabledVeto(JComponent comp, Object veto) {
        // The set is created on the first veto and stored again each time; adding the same
        // identifier twice leaves one entry, so a single removal clears it.
        Set eb = (Set) comp.getClientProperty(ENABLED_VETOS_KEY);
        if (eb == null) {
            eb = new HashSet();
        }
        eb.add(veto);
        comp.putClientProperty(ENABLED_VETOS_KEY, eb);
    }

    /**
     * Relies on removeEnabledVeto storing null once the set is empty, which removes the client
     * property.
     */
    public static boolean isEnabledVetoed(JComponent comp) {
        return comp.getClientProperty(ENABLED_VETOS_KEY) != null;
    }

    /**
     * Remove a previously set veto on enabling the component.
     * @param comp The component to veto
     * @param veto The reason (just an identifier)
     */
    public static void removeEnabledVeto(JComponent comp, Object veto) {
        Set eb = (Set) comp.getClientProperty(ENABLED_VETOS_KEY);
        if (eb == null) {
            return;
        }
        eb.remove(veto);
        if (eb.isEmpty()) {
            eb = null;
        }
        comp.putClientProperty(ENABLED_VETOS_KEY, eb);
    }

    /**
     * The single-component overloads below forward to the same private varargs methods; the
     * Disable variants only set invert to true.
     */
    public static void whenSelectedEnable(AbstractButton button, JComponent... comps) {
        ComponentUtilities.whenSelectedEnable(button, false, comps);
    }

    public static void whenSelectedDisable(AbstractButton button, JComponent... comps) {
        ComponentUtilities.whenSelectedEnable(button, true, comps);
    }

    public static void whenSelectedEnable(AbstractButton button, JComponent comp) {
        ComponentUtilities.whenSelectedEnable(button, false, comp);
    }

    public static void whenSelectedDisable(AbstractButton button, JComponent comp) {
        ComponentUtilities.whenSelectedEnable(button, true, comp);
    }

    public static void whenEqualsEnable(JComboBox cbox, final Object value, JComponent... comps) {
        ComponentUtilities.whenEqualsEnable(cbox, value, false, comps);
    }

    public static void whenEqualsDisable(JComboBox cbox, final Object value, JComponent... comps) {
        ComponentUtilities.whenEqualsEnable(cbox, value, true, comps);
    }

    public static void whenEqualsEnable(JComboBox cbox, final Object value, JComponent comp) {
        ComponentUtilities.whenEqualsEnable(cbox, value, false, comp);
    }

    public static void whenEqualsDisable(JComboBox cbox, final Object value, JComponent comp) {
        ComponentUtilities.whenEqualsEnable(cbox, value, true, comp);
    }

    /**
     * Each item event computes value.equals(selected item) XOR invert for every unvetoed
     * component; with invert true, for example, a matching selection disables them. value must not
     * be null. The direct call with a null event applies the state at once. Vetoed components keep
     * their state until the first event after the veto is lifted.
     */
    private static void whenEqualsEnable(final JComboBox cbox, final Object value, final boolean invert, JComponent... comps) {
        final JComponent[] ocomps = comps;
        ItemListener il = (ItemEvent e) -> {
            for (JComponent comp : ocomps) {
                if (!isEnabledVetoed(comp)) {
                    comp.setEnabled(value.equals(cbox.getSelectedItem()) ^ invert);
                }
            }
        };
        cbox.addItemListener(il);
        il.itemStateChanged(null);
    }

    /**
     * Same pattern for buttons. A ChangeListener also fires on model changes such as rollover or
     * press, which does no harm because the state is recomputed from isSelected each time.
     */
    private static void whenSelectedEnable(final AbstractButton button, final boolean invert, JComponent... comps) {
        final JComponent[] ocomps = comps;
        ChangeListener cl = (ChangeEvent e) -> {
            for (JComponent comp : ocomps) {
                if (!isEnabledVetoed(comp)) {
                    comp.setEnabled(button.isSelected() ^ invert);
                }
            }
        };
        button.addChangeListener(cl);
        cl.stateChanged(null);
    }
}
