package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows the user the way through a few steps: a numbered badge on the component of each step and
 * an arrow from each step to the next, drawn over the window (clicks pass through). The arrows
 * can be animated. It goes away by itself once the component it was made for is no longer shown.
 */
public class JWorkFlow extends JComponent {

    private static final Color COLOR = new Color(230, 120, 20);
    private static final int BADGE = 22;
    private final Component anchor;
    private final List<JWorkFlowStep> steps = new ArrayList<>();
    private final Timer timer = new Timer(50, e -> tick());
    private boolean animate;
    private float phase;

    /**
     * @param anchor the component the work flow belongs to; the work flow ends when it is hidden
     */
    public JWorkFlow(Component anchor) {
        this.anchor = anchor;
        setOpaque(false);
    }

    public void addStep(JWorkFlowStep step) {
        steps.add(step);
        repaint();
    }

    /**
     * Shows the work flow over the window's content.
     */
    public void install(RootPaneContainer window) {
        JLayeredPane layers = window.getLayeredPane();
        setBounds(0, 0, layers.getWidth(), layers.getHeight());
        layers.add(this, JLayeredPane.PALETTE_LAYER);
        timer.start();
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    private void tick() {
        if (getParent() == null) {
            timer.stop();
        } else if (!anchor.isShowing()) {
            timer.stop();
            getParent().repaint();
            getParent().remove(this);
        } else {
            // Follows the size of the window
            setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
            if (animate) {
                phase = (phase + 1) % 16;
            }
            repaint();
        }
    }

    @Override
    public boolean contains(int x, int y) {
        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(getFont() != null ? getFont().deriveFont(Font.BOLD, 13f) : new Font(Font.SANS_SERIF, Font.BOLD, 13));
        Point previous = null;
        for (JWorkFlowStep step : steps) {
            Component c = step.getComponent();
            if (c == null || !c.isShowing()) {
                continue;
            }
            Point p = SwingUtilities.convertPoint(c, 0, 0, this);
            // The badge sits on the top left corner of the component.
            Point badge = new Point(p.x - BADGE / 3, p.y - BADGE / 3);
            Point center = new Point(badge.x + BADGE / 2, badge.y + BADGE / 2);
            if (previous != null) {
                g2.setColor(COLOR);
                g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10,
                        new float[] { 8, 8 }, 16 - phase));
                // A bow from the previous badge to this one
                double mx = (previous.x + center.x) / 2.0 + (center.y - previous.y) / 4.0;
                double my = (previous.y + center.y) / 2.0 - (center.x - previous.x) / 4.0;
                g2.draw(new QuadCurve2D.Double(previous.x, previous.y, mx, my, center.x, center.y));
            }
            g2.setColor(COLOR);
            g2.fillOval(badge.x, badge.y, BADGE, BADGE);
            g2.setColor(Color.white);
            FontMetrics fm = g2.getFontMetrics();
            String n = String.valueOf(step.getNumber());
            g2.drawString(n, center.x - fm.stringWidth(n) / 2, center.y + fm.getAscent() / 2 - 2);
            previous = center;
        }
        g2.dispose();
    }
}
