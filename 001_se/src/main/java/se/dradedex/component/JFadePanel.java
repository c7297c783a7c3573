/*
 * Overrides setVisible so that showing starts at alpha 0 and a 25 ms timer raises it by 0.125 each
 * tick. Hiding lowers alpha the same way and calls the real setVisible(false) only at 0. Paint
 * applies alpha to the panel and its children.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A see-through panel (border layout) that fades in when made visible and fades out before it
 * hides. While not on screen, it shows and hides at once.
 */
public class JFadePanel extends JPanel {

    /**
     * A full fade takes 8 ticks, about 200 ms.
     */
    private static final float STEP = 0.125f;
    private float alpha = 1f;
    private boolean fadingIn;
    private final Timer timer = new Timer(25, e -> step());

    public JFadePanel() {
        super(new BorderLayout());
        setOpaque(false);
    }

    public JFadePanel(Component comp) {
        this();
        add(comp, BorderLayout.CENTER);
    }

    @Override
    public void setVisible(boolean visible) {
        if (timer == null) {
            // Called while the super class is being built
            super.setVisible(visible);
            return;
        }
        fadingIn = visible;
        // With no showing parent there is nothing to animate, so the timer stops and the state is
        // set at once, fully opaque.
        if (getParent() == null || !getParent().isShowing()) {
            timer.stop();
            alpha = 1f;
            super.setVisible(visible);
            return;
        }
        if (visible && !isVisible()) {
            alpha = 0f;
            super.setVisible(true);
        }
        // A call in the middle of a fade reverses it from the current alpha.
        if (isVisible()) {
            timer.start();
        }
    }

    private void step() {
        alpha = Math.max(0f, Math.min(1f, alpha + (fadingIn ? STEP : -STEP)));
        // Clamping makes alpha land exactly on 0 or 1, so this exact float test ends the fade.
        if (alpha == (fadingIn ? 1f : 0f)) {
            timer.stop();
            if (!fadingIn) {
                super.setVisible(false);
                alpha = 1f;
            }
        }
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.SrcOver.derive(alpha));
        super.paint(g2);
        g2.dispose();
    }
}
