package net.milenix.component;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.JScrollablePanel;

/**
 * Shows an image at a zoom level, centred. Level 0 fits the image in the view (never enlarging
 * it); each level up enlarges it by the square root of two. Sizes are taken relative to the full
 * size of the image, which may be larger than the image held: when the zoom needs more pixels than
 * the image has, a larger one is asked for from the image provider in the background, and a
 * "imageReplaced" property change is fired once it is shown. A "zoomLevel" property change is
 * fired when the level changes.
 */
public class JImageComponent extends JScrollablePanel {

    /**
     * Makes the image for a given size, e.g. by loading and scaling the original.
     */
    public interface ImageProvider {
        BufferedImage getImage(Dimension dim) throws Exception;
    }

    public static final int MAX_ZOOM_LEVEL = 12;
    private static final double STEP = Math.sqrt(2);
    private static final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Image component loader");
        t.setDaemon(true);
        return t;
    });

    private Image image;
    private Dimension fullSize;
    private int zoomLevel;
    private ImageProvider imageProvider;
    private final AtomicInteger reloads = new AtomicInteger();

    public JImageComponent() {
        super(new FlowLayout());
        setOpaque(false);
    }

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        setImage(image, null);
    }

    /**
     * @param fullSize the size of the image at 100 %, or null when it is the image's own size
     */
    public void setImage(Image image, Dimension fullSize) {
        reloads.incrementAndGet(); // a reload under way is for the old image
        this.image = image;
        this.fullSize = fullSize;
        revalidate();
        repaint();
    }

    /**
     * Asks the image provider for the image at the given size in the background, and shows it
     * when it comes. A later request supersedes an earlier one.
     */
    public void scheduleReload(Dimension dim) {
        if (imageProvider == null || dim == null) {
            return;
        }
        int reload = reloads.incrementAndGet();
        Dimension full = fullSize;
        loader.submit(() -> {
            if (reload != reloads.get()) {
                return;
            }
            try {
                BufferedImage bi = imageProvider.getImage(dim);
                SwingUtilities.invokeLater(() -> {
                    if (reload == reloads.get() && bi != null) {
                        Image old = image;
                        image = bi;
                        fullSize = full;
                        revalidate();
                        repaint();
                        firePropertyChange("imageReplaced", old, bi);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        });
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int level) {
        level = Math.max(0, Math.min(MAX_ZOOM_LEVEL, level));
        int old = zoomLevel;
        zoomLevel = level;
        revalidate();
        repaint();
        firePropertyChange("zoomLevel", old, level);
        loadMorePixelsIfNeeded();
    }

    public void zoomIn() {
        setZoomLevel(zoomLevel + 1);
    }

    public void zoomOut() {
        setZoomLevel(zoomLevel - 1);
    }

    public void zoomToMin() {
        setZoomLevel(0);
    }

    /**
     * The scale of the image at its full size for the given level, e.g. 1.0 for 100 %.
     */
    public double toScale(int level) {
        Dimension n = getNominalSize();
        if (n == null) {
            return 1;
        }
        Dimension view = getParent() instanceof JViewport ? ((JViewport) getParent()).getExtentSize() : getSize();
        double fit = Math.min(1, Math.min(view.width / (double) n.width, view.height / (double) n.height));
        if (fit <= 0) {
            fit = 1;
        }
        return fit * Math.pow(STEP, level);
    }

    /**
     * How many screen pixels show one pixel of the image held, at the given level.
     */
    public double toZoomFactor(int level) {
        Dimension n = getNominalSize();
        return n == null ? 1 : toScale(level) * n.width / image.getWidth(null);
    }

    /**
     * Where the image is drawn in this component.
     */
    public Rectangle getImageBounds() {
        Dimension d = getDisplaySize();
        return new Rectangle(Math.max(0, (getWidth() - d.width) / 2), Math.max(0, (getHeight() - d.height) / 2),
                d.width, d.height);
    }

    private Dimension getNominalSize() {
        if (image == null || image.getWidth(null) <= 0 || image.getHeight(null) <= 0) {
            return null;
        }
        return fullSize != null ? fullSize : new Dimension(image.getWidth(null), image.getHeight(null));
    }

    private Dimension getDisplaySize() {
        Dimension n = getNominalSize();
        if (n == null) {
            return new Dimension(0, 0);
        }
        double s = toScale(zoomLevel);
        return new Dimension((int) Math.round(n.width * s), (int) Math.round(n.height * s));
    }

    private void loadMorePixelsIfNeeded() {
        Dimension n = getNominalSize();
        Dimension d = getDisplaySize();
        if (n != null && fullSize != null && d.width > image.getWidth(null) && image.getWidth(null) < n.width) {
            scheduleReload(new Dimension(Math.min(d.width, n.width), Math.min(d.height, n.height)));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            Rectangle r = getImageBounds();
            g2.drawImage(image, r.x, r.y, r.width, r.height, this);
            g2.dispose();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : getDisplaySize();
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return getParent() instanceof JViewport && getParent().getWidth() >= getDisplaySize().width;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return getParent() instanceof JViewport && getParent().getHeight() >= getDisplaySize().height;
    }
}
