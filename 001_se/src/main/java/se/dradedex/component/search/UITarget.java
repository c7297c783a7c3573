/*
 * Takes the user to a chosen component, and finds components by their visible texts. open climbs
 * from the target to its window and switches every tabbed pane and button bar pane on the way to
 * the tab holding the target. It then brings the window to the front, and on a later event turn
 * scrolls the target into view, focuses it and outlines it for two seconds on the popup layer.
 * Provider walks a component tree, also searching hidden cards and tabs so that open can reveal
 * them, and makes one UITarget per distinct matching text.
 */
package se.dradedex.component.search;

import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

import se.dradedex.component.buttonbar.JButtonBarPane;

/**
 * A component of some window that the user is to be taken to: open() shows the window, selects
 * the tabs the component is on, scrolls it into view and marks it for a moment.
 */
public class UITarget {

    private final Component target;
    private final String text;

    public UITarget(Component target) {
        this(target, null);
    }

    UITarget(Component target, String text) {
        this.target = target;
        this.text = text;
    }

    /**
     * Takes the user to the target.
     *
     * @param e the event that asked for it, or null
     */
    public void open(InputEvent e) {
        Component child = target;
        // child is always the component directly below p, so a JTabbedPane can select it as its
        // tab.
        for (Container p = target.getParent(); p != null; child = p, p = p.getParent()) {
            if (p instanceof JTabbedPane) {
                ((JTabbedPane) p).setSelectedComponent(child);
            } else if (p instanceof JButtonBarPane) {
                // A JButtonBarPane keeps its tabs inside its card panel, so child here is that
                // panel or the bar rather than a tab; each tab is tested for holding the target
                // instead.
                JButtonBarPane bar = (JButtonBarPane) p;
                for (int i = 0; i < bar.getTabCount(); i++) {
                    if (SwingUtilities.isDescendingFrom(target, bar.getComponentAt(i))) {
                        bar.setSelectedComponent(bar.getComponentAt(i));
                    }
                }
            }
        }
        Window window = SwingUtilities.getWindowAncestor(target);
        if (window != null) {
            window.setVisible(true);
            window.toFront();
        }
        // Deferred so the tab switches and window showing above are handled before the target is
        // scrolled to, focused and measured for the mark.
        SwingUtilities.invokeLater(() -> {
            if (target instanceof JComponent) {
                ((JComponent) target).scrollRectToVisible(new Rectangle(target.getSize()));
            }
            target.requestFocusInWindow();
            mark();
        });
    }

    /**
     * Draws a frame around the target for two seconds.
     */
    private void mark() {
        JRootPane root = SwingUtilities.getRootPane(target);
        // Nothing is drawn for a target that has no root pane or is not showing, since its bounds
        // could not be placed on screen.
        if (root == null || !target.isShowing()) {
            return;
        }
        JLayeredPane layers = root.getLayeredPane();
        // The bounds are in the parent's coordinates and are moved into the layered pane's, then
        // widened by 4 on each side. A 100 by 20 target at (10, 10) gives a frame of 108 by 28 at
        // (6, 6).
        Rectangle r = SwingUtilities.convertRectangle(target.getParent(), target.getBounds(), layers);
        r.grow(4, 4);
        JComponent frame = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(255, 140, 0));
                g2.setStroke(new BasicStroke(2.5f));
                // Inset by 2 so the 2.5-pixel stroke stays within the frame's bounds.
                g2.drawRoundRect(2, 2, getWidth() - 4, getHeight() - 4, 8, 8);
                g2.dispose();
            }
        };
        frame.setBounds(r);
        // The popup layer sits above the window's content; the layered pane has no layout manager,
        // so the bounds set above hold.
        layers.add(frame, JLayeredPane.POPUP_LAYER);
        // A one-shot timer takes the frame out again and repaints just the area it covered.
        Timer timer = new Timer(2000, ae -> {
            layers.remove(frame);
            layers.repaint(r);
        });
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    public String toString() {
        // A target made without text falls back to the component's name, and to the string null
        // when it has none.
        return text != null ? text : String.valueOf(target.getName());
    }

    /**
     * Finds the components under a root whose texts (label and button texts, tool tips, titles of
     * borders) hold a query.
     */
    public static class Provider {

        private final Container root;

        public Provider(Container root) {
            this.root = root;
        }

        /**
         * The targets whose text holds the query, regardless of case; one per text.
         */
        public List<UITarget> find(String query) {
            // Keyed by the cleaned text, in the order components are met, so the first component
            // found with a given text is the only one kept for it.
            Map<String, UITarget> found = new LinkedHashMap<>();
            collect(root, query.toLowerCase(), found);
            return new ArrayList<>(found.values());
        }

        private void collect(Component c, String query, Map<String, UITarget> found) {
            boolean card = c.getParent() != null
                    && (c.getParent().getLayout() instanceof CardLayout || c.getParent() instanceof JTabbedPane);
            // Invisible components and their whole subtrees are skipped. The exceptions are cards
            // of a CardLayout and tabs of a JTabbedPane, which those containers hide while another
            // is shown.
            if (!c.isVisible() && !card) {
                return;
            }
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;
                List<String> texts = new ArrayList<>();
                if (jc instanceof JLabel) {
                    texts.add(((JLabel) jc).getText());
                } else if (jc instanceof AbstractButton) {
                    texts.add(((AbstractButton) jc).getText());
                }
                if (jc.getBorder() instanceof TitledBorder) {
                    texts.add(((TitledBorder) jc.getBorder()).getTitle());
                }
                texts.add(jc.getToolTipText());
                for (String t : texts) {
                    if (t != null) {
                        // Markup tags become spaces and runs of whitespace become one space, so
                        // "<html>Show <b>grid</b></html>" becomes "Show grid".
                        t = t.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                        // Both sides are lower case, so the match ignores case; empty texts never
                        // match.
                        if (!t.isEmpty() && t.toLowerCase().contains(query) && !found.containsKey(t)) {
                            found.put(t, new UITarget(jc, t));
                        }
                    }
                }
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    collect(child, query, found);
                }
            }
        }
    }
}
