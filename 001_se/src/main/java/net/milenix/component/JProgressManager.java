package net.milenix.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Msg;

/**
 * The progress of the tasks running in the background, for the status bar. It shows the first
 * task's title and progress and is hidden while no task runs; a click lists every task with its
 * progress. The reference component (e.g. a divider beside it) is shown and hidden with it.
 */
public class JProgressManager extends JPanel {

    /**
     * A running task. Its methods may be called from any thread.
     */
    public class Task {
        final JLabel label = new JLabel();
        final JProgressBar bar = new JProgressBar();

        Task(String title) {
            label.setText(title);
            bar.setIndeterminate(true);
        }

        public void setProgress(int value, int max) {
            SwingUtilities.invokeLater(() -> {
                bar.setIndeterminate(max <= 0);
                bar.setMaximum(Math.max(max, 0));
                bar.setValue(value);
                update();
            });
        }

        public void setMessage(String message) {
            SwingUtilities.invokeLater(() -> {
                label.setText(message);
                update();
            });
        }

        public void done() {
            SwingUtilities.invokeLater(() -> {
                tasks.remove(this);
                update();
            });
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final JLabel label = new JLabel();
    private final JProgressBar bar = new JProgressBar();
    private Component referenceComponent;

    /**
     * @param owner the window whose status bar shows the manager
     */
    public JProgressManager(Component owner) {
        super(new BorderLayout(6, 0));
        setOpaque(false);
        label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 1));
        bar.setPreferredSize(new java.awt.Dimension(80, bar.getPreferredSize().height));
        add(label, BorderLayout.CENTER);
        add(bar, BorderLayout.EAST);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showDetails();
            }
        });
        update();
    }

    /**
     * Starts showing a task; call done() on it when it ends.
     */
    public Task start(String title) {
        Task task = new Task(title);
        SwingUtilities.invokeLater(() -> {
            tasks.add(task);
            update();
        });
        return task;
    }

    public void setReferenceComponent(Component referenceComponent) {
        this.referenceComponent = referenceComponent;
        update();
    }

    /**
     * Takes a text key as well as a text.
     */
    @Override
    public void setToolTipText(String text) {
        super.setToolTipText(text != null && Msg.isPresent(text) ? Msg.get(text) : text);
    }

    private void update() {
        boolean running = !tasks.isEmpty();
        if (running) {
            Task first = tasks.get(0);
            label.setText(first.label.getText() + (tasks.size() > 1 ? " (+" + (tasks.size() - 1) + ")" : ""));
            bar.setIndeterminate(first.bar.isIndeterminate());
            bar.setMaximum(first.bar.getMaximum());
            bar.setValue(first.bar.getValue());
        }
        setVisible(running);
        if (referenceComponent != null) {
            referenceComponent.setVisible(running);
        }
    }

    private void showDetails() {
        JPopupMenu popup = new JPopupMenu();
        JPanel list = new JPanel();
        list.setLayout(new javax.swing.BoxLayout(list, javax.swing.BoxLayout.Y_AXIS));
        list.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        for (Task task : tasks) {
            list.add(task.label);
            list.add(task.bar);
            list.add(Box.createVerticalStrut(6));
        }
        popup.add(list);
        popup.show(this, 0, -popup.getPreferredSize().height);
    }
}
