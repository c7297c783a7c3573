/*
 * A panel with a multi-select list of file paths and four buttons: add via a file chooser, remove,
 * move up and move down. The list model is the only state; getContent and setContent copy it out
 * and replace it for PersistentList.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.dradedex.util.PersistentList;

/**
 * An editable list of audio files, played in this order: files are added with a file chooser, and
 * removed or moved with the buttons beside the list. Its state is the list of file paths
 * ({@link PersistentList}).
 */
public class JPlaylist extends JPanel implements PersistentList {

    /**
     * Holds the path strings in play order.
     */
    private final DefaultListModel<String> model = new DefaultListModel<>();
    private final JList<String> list = new JList<>(model);
    /**
     * Null until the first approved choice, so the first chooser opens in its default directory.
     */
    private File lastDirectory;
    /**
     * One column, so the buttons stack at equal heights.
     */
    private final JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 2));

    public JPlaylist() {
        super(new BorderLayout(4, 0));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setVisibleRowCount(5);
        buttons.add(button("+", this::addFiles));
        // getSelectedIndices is ascending, so removing from the end keeps the earlier indices
        // valid.
        buttons.add(button("\u2212", () -> {
            int[] rows = list.getSelectedIndices();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.remove(rows[i]);
            }
        }));
        buttons.add(button("\u25B2", () -> move(-1)));
        buttons.add(button("\u25BC", () -> move(1)));
        JPanel east = new JPanel(new BorderLayout());
        // In NORTH the buttons keep their preferred height instead of stretching down the list's
        // side.
        east.add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
    }

    private JButton button(String text, Runnable r) {
        JButton b = new JButton(text);
        b.setFocusable(false);
        b.addActionListener(e -> r.run());
        return b;
    }

    private void addFiles() {
        JFileChooser chooser = new JFileChooser(lastDirectory);
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter("Audio", "mp3", "m4a", "aac", "ogg", "oga", "wav", "flac"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Remembered for the next chooser.
            lastDirectory = chooser.getCurrentDirectory();
            for (File f : chooser.getSelectedFiles()) {
                // Duplicates are not checked; the same file can appear twice.
                model.addElement(f.getPath());
            }
        }
    }

    /**
     * Moves the selected files one step up (-1) or down (1), as long as they all can.
     */
    private void move(int step) {
        int[] rows = list.getSelectedIndices();
        // The whole selection moves or nothing does; if either end would leave the list, nothing
        // changes.
        if (rows.length == 0 || rows[0] + step < 0 || rows[rows.length - 1] + step >= model.size()) {
            return;
        }
        List<String> items = Collections.list(model.elements());
        for (int i = 0; i < rows.length; i++) {
            // Moving up goes from the first row and moving down from the last, so adjacent
            // selected rows move as a block. For [a,b,c,d] with rows 1,2 moved down: swap 2↔3
            // gives a,b,d,c, then swap 1↔2 gives a,d,b,c.
            int r = step < 0 ? rows[i] : rows[rows.length - 1 - i];
            Collections.swap(items, r, r + step);
        }
        // Rebuilding the model clears the selection, so the moved rows are selected again below.
        model.clear();
        model.addAll(items);
        for (int i = 0; i < rows.length; i++) {
            rows[i] += step;
        }
        list.setSelectedIndices(rows);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        for (Component c : buttons.getComponents()) {
            c.setEnabled(enabled);
        }
    }

    /**
     * The paths of the files, in play order.
     */
    @Override
    public List<String> getContent() {
        // A copy, so callers cannot change the model through it.
        return new ArrayList<>(Collections.list(model.elements()));
    }

    @Override
    public void setContent(List<String> data) {
        model.clear();
        // Null leaves the list empty.
        if (data != null) {
            model.addAll(data);
        }
    }
}
