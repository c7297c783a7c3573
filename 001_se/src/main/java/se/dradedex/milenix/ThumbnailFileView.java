package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileView;

import se.dradedex.util.FileFilters;
import se.dradedex.util.NamedThreadFactory;

/**
 * Shows small thumbnails of the images in a file chooser. They are read in the background; till
 * one is read the chooser's own icon is shown, and the chooser is repainted as they come.
 */
public class ThumbnailFileView extends FileView {

    private static final Dimension SIZE = new Dimension(32, 32);
    private static final ExecutorService loader = Executors.newSingleThreadExecutor(new NamedThreadFactory("Thumbnail file view"));

    /** The thumbnails read, by file; a file being read, or that can't be read, maps to itself */
    private final Map<File, Object> thumbnails = new ConcurrentHashMap<>();

    @Override
    public Icon getIcon(File f) {
        if (!FileFilters.isFileSupported(f)) {
            return null;
        }
        Object thumbnail = thumbnails.get(f);
        if (thumbnail == null) {
            thumbnails.put(f, f);
            loader.submit(() -> {
                try {
                    thumbnails.put(f, new ImageIcon(FileFilters.fastLoadImage(f, SIZE)));
                    SwingUtilities.invokeLater(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w.isShowing()) {
                                w.repaint();
                            }
                        }
                    });
                } catch (IOException | RuntimeException ex) {
                    // The chooser's own icon stays
                }
            });
        }
        return thumbnail instanceof Icon ? (Icon) thumbnail : null;
    }
}
