/*
 * Shows an object's image over the explorer's visible area after a long left press. mousePressed
 * arms a one-shot timer of DELAY ms; when it fires, peek adds this component to the root pane's
 * popup layer and starts a SwingWorker that calls the image source, and done paints the result if
 * the peek is still showing. A release, a new press or a drag recognized through chainListeners
 * all end in cancel, which stops the timer, cancels the worker and removes the overlay.
 */
package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DragGestureListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * A peek at an object's image: holding the mouse button down on a thumbnail for a moment shows the
 * image, with its effects, over the whole explorer until the button is released. Starting a drag
 * cancels the peek.
 */
public class JPeekPanel extends JComponent {

    private static final int DELAY = 400;
    private static final int MARGIN = 12;

    private final JExplorerPanel explorer;
    private final Timer timer;
    private Callable<BufferedImage> imageSource;
    private SwingWorker<BufferedImage, Void> loader;
    private BufferedImage image;
    private boolean showing = false;

    public JPeekPanel(JExplorerPanel explorer) {
        this.explorer = explorer;
        // With no repeats, the timer fires at most once per press, and restart begins the delay
        // again.
        timer = new Timer(DELAY, e -> peek());
        timer.setRepeats(false);
    }

    /**
     * Starts waiting for a long press of the left button; imageSource gives the image to show.
     */
    public void mousePressed(MouseEvent e, Callable<BufferedImage> imageSource) {
        // Clears any earlier timer, worker or overlay before a new press can arm the timer.
        cancel();
        // Double clicks, shift presses and presses with the portable control key never start a
        // peek.
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1 && !e.isShiftDown()
                && !MileNixExplorer.isPortableControlDown(e)) {
            this.imageSource = imageSource;
            timer.restart();
        }
    }

    /**
     * Ends the peek. A release that ends a shown peek is consumed, as it was no click.
     */
    public void mouseReleased(MouseEvent e) {
        // Read before cancel, which resets showing.
        boolean wasShowing = showing;
        cancel();
        if (wasShowing) {
            e.consume();
        }
    }

    /**
     * Returns a drag gesture listener that cancels the peek and hands the gesture on to listener.
     */
    public DragGestureListener chainListeners(DragGestureListener listener) {
        return dge -> {
            cancel();
            listener.dragGestureRecognized(dge);
        };
    }

    private void peek() {
        JRootPane root = SwingUtilities.getRootPane(explorer);
        // The timer may fire after the explorer has left its window, or after the source was
        // cleared.
        if (root == null || imageSource == null) {
            return;
        }
        JLayeredPane layers = root.getLayeredPane();
        Rectangle r = explorer.getVisibleRect();
        // Moves the visible rectangle's origin into the layered pane's coordinates, so the overlay
        // covers exactly the part of the explorer on screen.
        Point p = SwingUtilities.convertPoint(explorer, r.getLocation(), layers);
        setBounds(p.x, p.y, r.width, r.height);
        // Clearing the image makes the dark backdrop show on its own until loading ends.
        image = null;
        showing = true;
        layers.add(this, JLayeredPane.POPUP_LAYER);
        repaint();
        // Copied into a local, because cancel nulls imageSource while the worker may still be
        // running.
        Callable<BufferedImage> source = imageSource;
        loader = new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() throws Exception {
                return source.call();
            }

            @Override
            protected void done() {
                // done also runs for a cancelled worker; these checks keep a stale load from
                // filling a peek that has ended or been replaced.
                if (!isCancelled() && showing) {
                    try {
                        image = get();
                    } catch (Exception ex) {
                        // A failed load closes the overlay without a message.
                        JPeekPanel.this.cancel();
                        return;
                    }
                    JPeekPanel.this.repaint();
                }
            }
        };
        loader.execute();
    }

    private void cancel() {
        timer.stop();
        imageSource = null;
        if (loader != null) {
            // false does not interrupt a running source call; only its result is ignored.
            loader.cancel(false);
            loader = null;
        }
        if (showing) {
            showing = false;
            image = null;
            // The old bounds are repainted on the parent so the dark area disappears.
            if (getParent() != null) {
                Rectangle b = getBounds();
                JComponent parent = (JComponent) getParent();
                parent.remove(this);
                parent.repaint(b);
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        // An alpha of 200 out of 255 leaves the explorer faintly visible beneath.
        g2.setColor(new Color(0, 0, 0, 200));
        g2.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
            // Fits the image inside the area less the margins and never enlarges it. For example,
            // a 4000x3000 image in a 1000x800 panel gives w=976, h=776 and f=min(0.244,
            // 0.2587)=0.244, so it is drawn at 976x732 from x=12, y=34.
            double f = Math.min(1.0, Math.min(w / (double) image.getWidth(), h / (double) image.getHeight()));
            int iw = (int) Math.round(image.getWidth() * f), ih = (int) Math.round(image.getHeight() * f);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(image, (getWidth() - iw) / 2, (getHeight() - ih) / 2, iw, ih, null);
        }
        // Disposes the copy made by create, so the color and hint do not carry over to the
        // caller's Graphics.
        g2.dispose();
    }
}
