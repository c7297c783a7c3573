package net.milenix.jprint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.GraphicsUtilities;

/**
 * Prints the images selected in the explorer, or all images of the current folder when none is
 * selected, a grid of them on each page, optionally with their titles under them. The objects are
 * taken when Print is pressed, so the dialog can be kept and shown again.
 */
public class JPrintDialog extends JSmartDialog {

    /** Columns and rows of the page layouts */
    private static final int[][] GRIDS = {{1, 1}, {1, 2}, {2, 2}, {2, 3}, {3, 4}};

    private final MileNixContext context;
    private final JComboBox<String> layout = new JComboBox<>(
            Arrays.stream(GRIDS).map(g -> g[0] + " \u00d7 " + g[1]).toArray(String[]::new));
    private final JCheckBox titles = new JCheckBox(Msg.get("print.printTitles"));

    public JPrintDialog(MileNixContext context) {
        super(context.getFrame(), true);
        this.context = context;
        ControlPanel panel = new ControlPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        panel.add(new JLabel(Msg.get("print.imagesPerPage")));
        panel.add("tab", layout);
        panel.add("br tab", titles);
        JButton print = new JButton(Msg.get("print.print"));
        print.addActionListener(e -> print());
        JButton cancel = new JButton(Msg.get("cancel"));
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(print);
        buttons.add(cancel);
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(print);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
    }

    private List<AlbumObject> objectsToPrint() {
        MileNixExplorer explorer = context.getFrame().albumExplorer;
        List<AlbumObject> objects = explorer.explorer.listSelectedAlbumObjects();
        if (objects.isEmpty() && explorer.getCurrentFolder() != null) {
            objects = explorer.getCurrentFolder().getChildren();
        }
        return objects.stream().filter(AlbumObject::isDisplayableImage).collect(Collectors.toList());
    }

    private void print() {
        List<AlbumObject> objects = objectsToPrint();
        setVisible(false);
        if (objects.isEmpty()) {
            return;
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(getTitle());
        job.setPrintable(new ImagePages(objects, GRIDS[layout.getSelectedIndex()], titles.isSelected()));
        if (job.printDialog()) {
            new Thread(() -> {
                try {
                    job.print();
                } catch (PrinterException ex) {
                    SwingUtilities.invokeLater(() -> Debug.showErrorDialog(context.getFrame(), ex));
                }
            }, "Print images").start();
        }
    }

    /**
     * The pages: the images in a grid of cells, each image fitted in its cell.
     */
    private static class ImagePages implements Printable {

        private final List<AlbumObject> objects;
        private final int cols, rows;
        private final boolean titles;
        /** Images of the page last printed, as a page is often asked for more than once */
        private final Map<AlbumObject, Image> images = new HashMap<>();
        private int imagesPage = -1;

        ImagePages(List<AlbumObject> objects, int[] grid, boolean titles) {
            this.objects = objects;
            this.cols = grid[0];
            this.rows = grid[1];
            this.titles = titles;
        }

        @Override
        public int print(Graphics graphics, PageFormat pf, int page) throws PrinterException {
            int perPage = cols * rows;
            if (page * perPage >= objects.size()) {
                return NO_SUCH_PAGE;
            }
            if (page != imagesPage) {
                images.clear();
                imagesPage = page;
            }
            Graphics2D g = (Graphics2D) graphics;
            g.translate(pf.getImageableX(), pf.getImageableY());
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
            FontMetrics fm = g.getFontMetrics();
            int gap = 12;
            int cellW = ((int) pf.getImageableWidth() - gap * (cols - 1)) / cols;
            int cellH = ((int) pf.getImageableHeight() - gap * (rows - 1)) / rows;
            int imageH = titles ? cellH - fm.getHeight() - 2 : cellH;
            for (int i = 0; i < perPage && page * perPage + i < objects.size(); i++) {
                AlbumObject ao = objects.get(page * perPage + i);
                int x = (i % cols) * (cellW + gap), y = (i / cols) * (cellH + gap);
                try {
                    // Read at about 300 dpi (4 times the 72 dpi of the page's units)
                    Image image = images.get(ao);
                    if (image == null) {
                        image = ao.loadImage(false, new Dimension(cellW * 4, imageH * 4));
                        images.put(ao, image);
                    }
                    Dimension d = GraphicsUtilities.fitWithinBounds(image.getWidth(null), image.getHeight(null),
                            new Dimension(cellW, imageH));
                    g.drawImage(image, x + (cellW - d.width) / 2, y + (imageH - d.height) / 2, d.width, d.height, null);
                } catch (IOException ex) {
                    g.drawString(ex.getMessage() != null ? ex.getMessage() : ex.toString(), x, y + fm.getAscent());
                }
                if (titles) {
                    String title = ao.getTitle() != null && !ao.getTitle().isBlank() ? ao.getTitle() : ao.getName();
                    g.drawString(title, x + Math.max(0, (cellW - fm.stringWidth(title)) / 2), y + cellH - fm.getDescent());
                }
            }
            return PAGE_EXISTS;
        }
    }
}
