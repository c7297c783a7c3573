package net.milenix.component;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

/**
 * A scroll pane showing a {@link JImageComponent}, which it lays out anew when the view changes
 * size, so an image fitted in the view stays fitted.
 */
public class JZoomScrollPane extends JScrollPane {

    private final JImageComponent imageComponent = new JImageComponent();

    public JZoomScrollPane() {
        setViewportView(imageComponent);
        getViewport().setOpaque(false);
        setOpaque(false);
        getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                imageComponent.revalidate();
                imageComponent.repaint();
            }
        });
    }

    public JImageComponent getImageComponent() {
        return imageComponent;
    }
}
