package net.milenix.review;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.explorer.JExplorerPanel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.Debug;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.LambdaAction;

/**
 * Reviews the objects (not folders) of the explorer one by one, full screen, starting at the
 * focused one. The arrow keys, space and a click step through them, 0 to 5 rate the object shown,
 * X includes or excludes it, and Escape ends the review with the object last shown selected.
 */
public class ReviewMode extends JDialog {

    private final JExplorerPanel explorer;
    private final List<MileNixObject> objects;
    private final Dimension screen;
    private int index;
    private Image image;

    public ReviewMode(JExplorerPanel explorer, MileNixExplorer context) {
        super(SwingUtilities.getWindowAncestor(context), ModalityType.MODELESS);
        this.explorer = explorer;
        this.objects = explorer.objects().filter(jao -> jao.isVisible() && !jao.ao.isFolder()).collect(Collectors.toList());
        index = Math.max(0, objects.indexOf(explorer.selectionModel.getFocusedObject()));
        setUndecorated(true);
        Rectangle bounds = getOwner().getGraphicsConfiguration().getBounds();
        setBounds(bounds);
        screen = bounds.getSize();
        JPanel view = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.black);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (image != null) {
                    Dimension d = GraphicsUtilities.fitWithinBounds(image.getWidth(null), image.getHeight(null), getSize());
                    d.width = Math.min(d.width, image.getWidth(null));
                    d.height = Math.min(d.height, image.getHeight(null));
                    g.drawImage(image, (getWidth() - d.width) / 2, (getHeight() - d.height) / 2, d.width, d.height, null);
                }
                if (!objects.isEmpty()) {
                    AlbumObject ao = current().ao;
                    int rating = Math.max(0, Math.min(5, ao.getRating()));
                    String stars = "\u2605".repeat(rating) + "\u2606".repeat(5 - rating);
                    g.setColor(ao.isIncluded() ? Color.lightGray : Color.gray);
                    g.drawString((index + 1) + "/" + objects.size() + "   " + ao.getName() + "   " + stars
                            + (ao.isIncluded() ? "" : "   \u2715"), 12, getHeight() - 12);
                }
            }
        };
        view.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                show(index + (e.getX() < view.getWidth() / 3 ? -1 : 1));
            }
        });
        setContentPane(view);
        key("LEFT", () -> show(index - 1));
        key("UP", () -> show(index - 1));
        key("RIGHT", () -> show(index + 1));
        key("DOWN", () -> show(index + 1));
        key("SPACE", () -> show(index + 1));
        key("HOME", () -> show(0));
        key("END", () -> show(objects.size() - 1));
        key("ESCAPE", this::close);
        key("X", () -> edit(() -> current().setIncluded(!current().isIncluded())));
        for (int r = 0; r <= 5; r++) {
            int rating = r;
            key(Integer.toString(r), () -> edit(() -> current().ao.setRating(rating)));
            key("NUMPAD" + r, () -> edit(() -> current().ao.setRating(rating)));
        }
        show(index);
    }

    private interface Edit {
        void run() throws IOException;
    }

    private void key(String key, Runnable action) {
        getRootPane().registerKeyboardAction(new LambdaAction<>(action), KeyStroke.getKeyStroke(key),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private MileNixObject current() {
        return objects.get(index);
    }

    private void edit(Edit edit) {
        if (!objects.isEmpty()) {
            try {
                edit.run();
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
            current().repaint();
            repaint();
        }
    }

    /**
     * Shows the object at the index, when there is one; its image is read in the background.
     */
    private void show(int i) {
        if (i < 0 || i >= objects.size()) {
            return;
        }
        index = i;
        image = null;
        repaint();
        AlbumObject ao = current().ao;
        CompletableFuture.supplyAsync(() -> {
            try {
                return ao.loadImage(false, screen);
            } catch (IOException ex) {
                return null;
            }
        }).thenAccept(loaded -> SwingUtilities.invokeLater(() -> {
            if (index == i) {
                image = loaded;
                repaint();
            }
        }));
    }

    private void close() {
        if (!objects.isEmpty()) {
            MileNixObject jao = current();
            explorer.selectionModel.selectSingle(jao);
            explorer.scrollRectToVisible(jao.getBounds());
            jao.requestFocusInWindow();
        }
        dispose();
    }
}
