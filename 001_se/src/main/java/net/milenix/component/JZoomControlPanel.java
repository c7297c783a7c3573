package net.milenix.component;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.Icons;

/**
 * Zoom out and zoom in buttons for the image of a {@link JZoomScrollPane}, with the zoom in per
 * cent between them; a click on the per cent fits the image in the view again.
 */
public class JZoomControlPanel extends JPanel {

    public JZoomControlPanel(JZoomScrollPane scrollPane) {
        super(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        setOpaque(false);
        JImageComponent imageComp = scrollPane.getImageComponent();
        JPlainButton zoomOut = new JPlainButton(Icons.get("zoom-out", 16));
        JPlainButton zoomIn = new JPlainButton(Icons.get("zoom-in", 16));
        JPlainButton percent = new JPlainButton("");
        zoomOut.addActionListener(ae -> imageComp.zoomOut());
        zoomIn.addActionListener(ae -> imageComp.zoomIn());
        percent.addActionListener(ae -> imageComp.zoomToMin());
        Runnable update = () -> {
            int level = imageComp.getZoomLevel();
            percent.setText(Math.round(imageComp.toScale(level) * 100) + " %");
            zoomOut.setEnabled(level > 0);
            zoomIn.setEnabled(level < JImageComponent.MAX_ZOOM_LEVEL);
        };
        imageComp.addPropertyChangeListener("zoomLevel", pce -> update.run());
        imageComp.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                update.run();
            }
        });
        update.run();
        add(zoomOut);
        add(percent);
        add(zoomIn);
    }
}
