package se.dradedex.milenix;

import javafx.beans.binding.BooleanExpression;

import javax.swing.JComponent;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.milenix.event.ImageListener;

/**
 * The panel where an album object is edited, as seen by plug-ins and custom edit UIs: they can
 * follow the edited object and its image, and add tabs of their own.
 */
public interface EditPanel {

    /**
     * True while the image of the edited object is loading.
     */
    public BooleanExpression imageLoadingProperty();

    /**
     * Loads the image of the edited object again.
     */
    public void reload();

    public void addImageListener(ImageListener listener);

    public void removeImageListener(ImageListener listener);

    /**
     * The listener is told the object being edited at once, if there is one, and then whenever it
     * changes.
     */
    public void addEditListener(EditListener l);

    public void removeEditListener(EditListener l);

    public void addCustomTab(String title, JComponent panel);

    public void addCustomTab(JCollapsiblePanel panel);

    public void removeCustomTab(JComponent panel);
}
