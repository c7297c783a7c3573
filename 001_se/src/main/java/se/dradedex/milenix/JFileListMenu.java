package se.dradedex.milenix;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

/**
 * Menu of recently used files. Choosing one notifies the listeners with a {@link JFileMenuItem} as
 * the source of the event. The items are rebuilt each time the menu is about to be shown.
 */
public class JFileListMenu extends JMenu {

    private final RecentProjectFiles files;
    private final List<ActionListener> listeners = new ArrayList<>();

    public JFileListMenu(RecentProjectFiles files) {
        this.files = files;
        addMenuListener(new javax.swing.event.MenuListener() {
            @Override
            public void menuSelected(javax.swing.event.MenuEvent e) {
                rebuild();
            }

            @Override
            public void menuDeselected(javax.swing.event.MenuEvent e) {
            }

            @Override
            public void menuCanceled(javax.swing.event.MenuEvent e) {
            }
        });
        // A file added before it was written shows once it exists, though the menu was disabled
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                rebuild();
            }
        });
        rebuild();
    }

    public void addFileListMenuListener(ActionListener l) {
        listeners.add(l);
        rebuild();
    }

    /**
     * Puts the file first in the list.
     */
    public void addFile(File file) {
        files.addFile(file);
        rebuild();
    }

    /**
     * Puts the new file in the place of the old one, after a rename or move.
     */
    public void replaceFile(File oldFile, File newFile) {
        files.replaceFile(oldFile, newFile);
        rebuild();
    }

    private void rebuild() {
        removeAll();
        for (File f : files.getFiles()) {
            JFileMenuItem item = new JFileMenuItem(f);
            listeners.forEach(item::addActionListener);
            add(item);
        }
        setEnabled(getItemCount() > 0);
    }
}
