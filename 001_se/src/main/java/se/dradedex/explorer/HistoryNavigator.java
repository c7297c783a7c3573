package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.dradedex.milenix.AlbumObject;

/**
 * Remembers the folders visited in the explorer, so that the user can go back and forward among
 * them like in a web browser.
 */
public class HistoryNavigator {

    private final MileNixExplorer context;
    private final Deque<AlbumObject> back = new ArrayDeque<>();
    private final Deque<AlbumObject> forward = new ArrayDeque<>();
    private AlbumObject current;
    private boolean navigating = false;

    public final Action backAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            go(back, forward);
        }
    };

    public final Action forwardAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            go(forward, back);
        }
    };

    public HistoryNavigator(MileNixExplorer context) {
        this.context = context;
        updateActions();
    }

    /**
     * Records that folder is now viewed. A new folder clears the forward history.
     */
    public void track(AlbumObject folder) {
        if (folder == null || folder == current) {
            return;
        }
        if (!navigating) {
            if (current != null) {
                back.push(current);
            }
            forward.clear();
        }
        current = folder;
        updateActions();
    }

    private void go(Deque<AlbumObject> from, Deque<AlbumObject> to) {
        // Folders deleted since they were visited are passed over
        while (!from.isEmpty()) {
            AlbumObject folder = from.pop();
            if (folder.getFile().exists() || folder.getParent() == null) {
                if (current != null) {
                    to.push(current);
                }
                navigating = true;
                try {
                    context.selectNode(folder);
                } finally {
                    navigating = false;
                }
                current = folder;
                break;
            }
        }
        updateActions();
    }

    private void updateActions() {
        backAction.setEnabled(!back.isEmpty());
        forwardAction.setEnabled(!forward.isEmpty());
    }
}
