/*
 * Draws a split pane's divider as a single thin line in the look and feel's shadow colour, instead
 * of the usual raised bar. The pane lays out continuously while the divider is dragged.
 */
package se.dradedex.component;

import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane whose divider is drawn as a single thin line.
 */
public class JLineSplitPane extends JSplitPane {

    public JLineSplitPane(int orientation) {
        super(orientation);
        setContinuousLayout(true);
    }

    @Override
    public void updateUI() {
        // The JSplitPane constructor and look and feel changes both call updateUI, so the line
        // divider comes back after every theme switch.
        setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
                    @Override
                    public void setBorder(Border b) {
                        // No border; only the line is drawn
                    }

                    @Override
                    public void paint(Graphics g) {
                        g.setColor(UIManager.getColor("controlShadow"));
                        if (getOrientation() == VERTICAL_SPLIT) {
                            // A vertical split stacks its components, so the divider is a
                            // horizontal bar and the line runs across its middle; at height 5 that
                            // is y = 2.
                            g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
                        } else {
                            g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
                        }
                    }
                };
            }
        });
        // Set after setUI, because installing the UI can set the look and feel's own divider size.
        setDividerSize(5);
        revalidate();
    }
}
