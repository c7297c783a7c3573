package se.dradedex.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import edu.stanford.ejalbert.BrowserLauncher;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;

/**
 * Help that follows what the user is doing. Panels are registered with a help topic, such as
 * "Preferences#General" (page#section); asking for help in a window opens the topic of the
 * focused component, or else of the most specific registered panel showing in that window. Topics
 * are opened from the help folder of the program when it has the page, else from the web site.
 */
public class ContextHelp {

    /** Corner of a window for {@link #installHelpButton} */
    public enum Corner {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private static ContextHelp instance;

    private final Map<Component, String> topics = new WeakHashMap<>();

    private ContextHelp() {
    }

    public static synchronized ContextHelp getInstance() {
        if (instance == null) {
            instance = new ContextHelp();
        }
        return instance;
    }

    /**
     * Registers the help topic of a component and its content.
     */
    public synchronized void add(Component comp, String topic) {
        topics.put(comp, topic);
        addTree(comp);
    }

    /**
     * Lets F1 within the component tree open the help of the focused component.
     */
    public void addTree(Component root) {
        if (root instanceof JComponent) {
            JComponent c = (JComponent) root;
            c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "contextHelp");
            c.getActionMap().put("contextHelp", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    getContext(c).getHelpAction().actionPerformed(e);
                }
            });
        }
    }

    /**
     * The help of the window of the component (or of the window itself). For a null component it
     * is the help of whatever is focused or showing in any window.
     */
    public Context getContext(Component comp) {
        return new Context(comp == null || comp instanceof Window ? (Window) comp : SwingUtilities.getWindowAncestor(comp));
    }

    /**
     * Puts a help button in a corner of the window, over its content.
     */
    public void installHelpButton(RootPaneContainer window, Corner corner) {
        JButton button = getContext((Component) window).getHelpButton();
        JLayeredPane layers = window.getLayeredPane();
        layers.add(button, JLayeredPane.PALETTE_LAYER);
        layers.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension d = button.getPreferredSize();
                int gap = 4;
                int x = corner == Corner.TOP_LEFT || corner == Corner.BOTTOM_LEFT ? gap : layers.getWidth() - d.width - gap;
                int y = corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT ? gap : layers.getHeight() - d.height - gap;
                button.setBounds(x, y, d.width, d.height);
            }
        });
    }

    /**
     * The topic for a window: that of the focused component or its nearest registered parent,
     * else that of the smallest registered component showing in the window, else "".
     */
    synchronized String getTopic(Window window) {
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focused != null && (window == null || SwingUtilities.isDescendingFrom(focused, window))) {
            for (Component c = focused; c != null; c = c.getParent()) {
                if (topics.containsKey(c)) {
                    return topics.get(c);
                }
            }
        }
        String topic = "";
        long smallest = Long.MAX_VALUE;
        for (Map.Entry<Component, String> e : topics.entrySet()) {
            Component c = e.getKey();
            long area = (long) c.getWidth() * c.getHeight();
            if (c.isShowing() && (window == null || SwingUtilities.isDescendingFrom(c, window)) && area < smallest) {
                smallest = area;
                topic = e.getValue();
            }
        }
        return topic;
    }

    /**
     * Opens a topic, e.g. "Preferences#General": help/Preferences.html#General of the program
     * folder if it is there, else the page below the help address of the web site.
     */
    static void show(String topic) {
        try {
            String page = topic.contains("#") ? topic.substring(0, topic.indexOf('#')) : topic;
            String anchor = topic.substring(page.length());
            File local = new File(Config.getConfig().progDir, page.isEmpty() ? "help/index.html" : "help/" + page + ".html");
            URI uri = local.exists() ? new URI(local.toURI() + anchor)
                    : new URI(MileNixSite.getInstance().getHelpUrl() + (topic.isEmpty() ? "" : "/" + IO.urlEncode(topic)));
            BrowserLauncher.openURL(uri.toString());
        } catch (Exception ex) {
            Debug.showErrorDialog(null, ex);
        }
    }

    /**
     * The help of one window.
     */
    public class Context {

        private final Window window;
        private final Action helpAction;

        Context(Window window) {
            this.window = window;
            helpAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    show(getTopic(Context.this.window));
                }
            };
            helpAction.putValue(Action.SMALL_ICON, Icons.get("help", 20));
            helpAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.contextHelp"));
        }

        /**
         * Opens the help for what is showing or focused in the window.
         */
        public Action getHelpAction() {
            return helpAction;
        }

        /**
         * A new icon button performing the help action.
         */
        public JButton getHelpButton() {
            JButton button = new JButton(helpAction);
            button.setFocusable(false);
            return button;
        }
    }
}
