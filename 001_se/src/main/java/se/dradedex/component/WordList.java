package se.dradedex.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * A set of words (such as the keywords met so far), kept sorted without regard to case and without
 * duplicates. Words may be added from any thread; the list model that shows them is updated on the
 * event thread.
 */
public class WordList {

    private final TreeSet<String> words = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Model model = new Model();

    public void addAll(Collection<String> newWords) {
        boolean changed = false;
        synchronized (words) {
            for (String w : newWords) {
                if (w != null && !w.isBlank()) {
                    changed |= words.add(w.trim());
                }
            }
        }
        if (changed) {
            update();
        }
    }

    public void clear() {
        synchronized (words) {
            words.clear();
        }
        update();
    }

    /**
     * The words, sorted.
     */
    public ListModel<String> getModel() {
        return model;
    }

    private void update() {
        if (SwingUtilities.isEventDispatchThread()) {
            model.refresh();
        } else {
            SwingUtilities.invokeLater(model::refresh);
        }
    }

    private class Model extends AbstractListModel<String> {
        private List<String> shown = new ArrayList<>();

        void refresh() {
            int oldSize = shown.size();
            synchronized (words) {
                shown = new ArrayList<>(words);
            }
            if (oldSize > 0) {
                fireIntervalRemoved(this, 0, oldSize - 1);
            }
            if (!shown.isEmpty()) {
                fireIntervalAdded(this, 0, shown.size() - 1);
            }
        }

        @Override
        public int getSize() {
            return shown.size();
        }

        @Override
        public String getElementAt(int index) {
            return shown.get(index);
        }
    }
}
