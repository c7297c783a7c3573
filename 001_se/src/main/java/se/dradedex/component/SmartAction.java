package se.dradedex.component;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * An action whose enabled state is also a JavaFX property, so it can be bound to a condition:
 * <code>action.enabledProperty().bind(frame.projectLoadedProperty())</code>. Changes of the property
 * reach the action (and its buttons and menu items) on the event thread.
 */
public abstract class SmartAction extends AbstractAction {

    private BooleanProperty enabledProperty;

    public SmartAction() {
        super();
    }

    public synchronized BooleanProperty enabledProperty() {
        if (enabledProperty == null) {
            enabledProperty = new SimpleBooleanProperty(this, "enabled", isEnabled());
            enabledProperty.addListener((observable, oldValue, newValue) -> {
                if (SwingUtilities.isEventDispatchThread()) {
                    super.setEnabled(newValue);
                } else {
                    SwingUtilities.invokeLater(() -> super.setEnabled(newValue));
                }
            });
        }
        return enabledProperty;
    }

    /**
     * Keeps the property in step; while the property is bound, the binding decides and this call
     * only lasts until the bound value next changes.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabledProperty != null && !enabledProperty.isBound()) {
            enabledProperty.set(enabled);
        }
        super.setEnabled(enabled);
    }
}
