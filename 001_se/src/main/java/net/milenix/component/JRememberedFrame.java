package net.milenix.component;

import javax.swing.JFrame;

import se.dradedex.util.WindowUtilities;

/**
 * A frame that gets back the bounds it had when it was last hidden or disposed, for frame classes
 * marked with {@link RememberedName}.
 */
public class JRememberedFrame extends JFrame {

    @Override
    public void setVisible(boolean visible) {
        if (visible != isVisible()) {
            WindowUtilities.stickyBounds(this, visible);
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        if (isVisible()) {
            WindowUtilities.saveBounds(this);
        }
        super.dispose();
    }
}
