package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A spinning wheel of spokes that tells that work goes on. Work is counted:
 * {@link #workStarted()} and {@link #workDone()} (from any thread) come in pairs. Unless the spinner
 * is set hidden, it spins whenever it is shown; a hidden spinner ({@link #setHidden(boolean)})
 * keeps its place in the layout but is only drawn and spinning while some work is going on.
 */
public class JProgressSpinner extends JComponent {

    private static final int SPOKES = 12;
    private final int size;
    private final AtomicInteger work = new AtomicInteger();
    private boolean hidden;
    private int phase;
    private final Timer timer = new Timer(80, e -> {
        if (isSpinning()) {
            phase = (phase + 1) % SPOKES;
            repaint();
        }
    });

    public JProgressSpinner() {
        this(16);
    }

    /**
     * @param size the diameter in pixels
     */
    public JProgressSpinner(int size) {
        this.size = size;
        setOpaque(false);
    }

    public void workStarted() {
        work.incrementAndGet();
        repaint();
    }

    public void workDone() {
        // Never below zero, even if a workDone comes without its workStarted.
        work.updateAndGet(n -> Math.max(0, n - 1));
        repaint();
    }

    /**
     * If true, the spinner only shows while work is going on.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        repaint();
    }

    private boolean isSpinning() {
        return isShowing() && (!hidden || work.get() > 0);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets in = getInsets();
        return new Dimension(size + in.left + in.right, size + in.top + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!isSpinning()) {
            return;
        }
        Insets in = getInsets();
        int d = Math.min(getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(in.left + (getWidth() - in.left - in.right) / 2.0, in.top + (getHeight() - in.top - in.bottom) / 2.0);
        g2.setStroke(new BasicStroke(Math.max(1.5f, d / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Color fg = getForeground();
        for (int i = 0; i < SPOKES; i++) {
            // The spoke at the current phase is the darkest; those behind it fade out.
            int age = (phase - i + SPOKES) % SPOKES;
            g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 255 - age * 200 / SPOKES));
            double a = 2 * Math.PI * i / SPOKES;
            double sin = Math.sin(a), cos = Math.cos(a);
            g2.drawLine((int) Math.round(sin * d / 4.5), (int) Math.round(-cos * d / 4.5),
                    (int) Math.round(sin * (d / 2.0 - 1)), (int) Math.round(-cos * (d / 2.0 - 1)));
        }
        g2.dispose();
    }
}
