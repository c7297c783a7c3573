package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Watches the state of some components (selection of buttons, combo boxes and lists, values of
 * spinners and sliders, text of text components) and calls {@link #onChange()} when any of them
 * changes. Typically used to show, hide, enable or disable other controls:
 * <pre>
 * new StateMonitor() { public void onChange() { ... } }.add(comboBox).done();
 * StateMonitor.monitoring(checkBox).onChange(src -> ...);
 * StateMonitor.monitoring(textField).whenChanged(src -> ...);
 * </pre>
 */
public class StateMonitor {

    private Consumer<JComponent> handler;

    public StateMonitor() {
    }

    public StateMonitor(JComponent... components) {
        add(components);
    }

    /**
     * A monitor of the given components; give it its handler with {@link #onChange(Consumer)}.
     */
    public static StateMonitor monitoring(JComponent... components) {
        return new StateMonitor(components);
    }

    public StateMonitor add(JComponent... components) {
        for (JComponent c : components) {
            if (c instanceof AbstractButton b) {
                b.addItemListener(e -> changed(c));
            } else if (c instanceof JComboBox<?> cb) {
                // Only the selecting half of a selection change is passed on, so one change gives
                // one call.
                cb.addItemListener(e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        changed(c);
                    }
                });
            } else if (c instanceof JSpinner s) {
                s.addChangeListener(e -> changed(c));
            } else if (c instanceof JSlider s) {
                s.addChangeListener(e -> changed(c));
            } else if (c instanceof JList<?> l) {
                l.addListSelectionListener(e -> {
                    if (!e.getValueIsAdjusting()) {
                        changed(c);
                    }
                });
            } else if (c instanceof JTextComponent t) {
                t.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) {
                        changed(c);
                    }

                    public void removeUpdate(DocumentEvent e) {
                        changed(c);
                    }

                    public void changedUpdate(DocumentEvent e) {
                        changed(c);
                    }
                });
            }
        }
        return this;
    }

    /**
     * Sets what to do on a change (it gets the component that changed) and runs it once at once,
     * so the controls start in step with the monitored state.
     */
    public StateMonitor onChange(Consumer<JComponent> handler) {
        whenChanged(handler);
        changed(null);
        return this;
    }

    /**
     * Sets what to do on a change (it gets the component that changed), without running it now.
     */
    public StateMonitor whenChanged(Consumer<JComponent> handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Ends the setup: runs {@link #onChange()} once for the current state.
     */
    public void done() {
        changed(null);
    }

    private void changed(JComponent source) {
        if (handler != null) {
            handler.accept(source);
        } else {
            onChange();
        }
    }

    /**
     * Called on every change of a monitored component; subclasses override it.
     */
    public void onChange() {
    }
}
