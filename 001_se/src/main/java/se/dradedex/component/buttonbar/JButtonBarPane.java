/*
 * Shows one component at a time from a list of tabs, chosen by a row of toggle buttons along the
 * top, like a tabbed pane. addTab adds the component to a CardLayout panel under a key built from
 * its identity hash code, and adds its button to the bar. The button, the tabs list and the
 * tabButtons list stay at the same index, so an index found in one list applies to the other.
 * setSelectedComponent switches the shown card, updates the selected field and notifies change
 * listeners. remove picks a neighbouring tab when the selected one goes.
 */
package se.dradedex.component.buttonbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A tabbed pane whose tabs are a bar of buttons with a large icon over the title, as in a
 * preferences window. The room the bar does not need is the slack panel, for other components
 * (e.g. a search field). The members are named as those of JTabbedPane.
 */
public class JButtonBarPane extends JPanel {

    /**
     * Top strip: the buttons on the west and the slack panel taking the rest, with a one-pixel
     * bottom line in the look and feel's separator color.
     */
    private final JPanel bar = new JPanel(new BorderLayout());
    private final Box buttons = Box.createHorizontalBox();
    private final JPanel slackPanel = new JPanel(new BorderLayout());
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    private final ButtonGroup group = new ButtonGroup();
    /**
     * Parallel lists: tabs.get(i) is the component whose button is tabButtons.get(i), and addTab
     * and remove change both together.
     */
    private final List<Component> tabs = new ArrayList<>();
    private final List<JToggleButton> tabButtons = new ArrayList<>();
    private final EventListenerList changeListeners = new EventListenerList();
    /**
     * The shown tab; it is null exactly when the pane has no tabs.
     */
    private Component selected;

    public JButtonBarPane() {
        super(new BorderLayout());
        // Not opaque, so components placed there show the bar's background.
        slackPanel.setOpaque(false);
        bar.add(buttons, BorderLayout.WEST);
        bar.add(slackPanel, BorderLayout.CENTER);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, javax.swing.UIManager.getColor("Separator.foreground")));
        add(bar, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);
    }

    public JPanel getSlackPanel() {
        return slackPanel;
    }

    public void addTab(String title, Icon icon, Component comp) {
        JToggleButton button = new JToggleButton(title, icon);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setFocusable(false);
        // The button's action selects its own component, which also keeps the ButtonGroup and the
        // shown card in step.
        button.addActionListener(ae -> setSelectedComponent(comp));
        group.add(button);
        buttons.add(button);
        tabs.add(comp);
        tabButtons.add(button);
        cards.add(comp, "tab" + System.identityHashCode(comp));
        // The first tab added is selected at once, so the card area is never left blank while
        // there are tabs.
        if (selected == null) {
            setSelectedComponent(comp);
        }
        revalidate();
        repaint();
    }

    /**
     * Removes the tab of comp, if there is one; any other component is removed as by Container.
     */
    @Override
    public void remove(Component comp) {
        int index = indexOfTab(comp);
        if (index < 0) {
            // Components that are not tabs are removed only if they are direct children of this
            // pane, such as the bar and the card panel.
            if (comp.getParent() == this) {
                super.remove(comp);
            }
            return;
        }
        JToggleButton button = tabButtons.remove(index);
        tabs.remove(index);
        group.remove(button);
        buttons.remove(button);
        cards.remove(comp);
        // When the shown tab goes, the tab now at its index takes over, or the last tab if it was
        // last. Removing B from A, B, C selects C, and removing C selects B. With no tabs left,
        // listeners are told that the selection became null.
        if (selected == comp) {
            selected = null;
            if (!tabs.isEmpty()) {
                setSelectedComponent(tabs.get(Math.min(index, tabs.size() - 1)));
            } else {
                fireStateChanged();
            }
        }
        revalidate();
        repaint();
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int indexOfTab(Component comp) {
        return tabs.indexOf(comp);
    }

    public Component getComponentAt(int index) {
        return tabs.get(index);
    }

    public void setTitleAt(int index, String title) {
        tabButtons.get(index).setText(title);
    }

    public Component getSelectedComponent() {
        return selected;
    }

    public void setSelectedComponent(Component comp) {
        int index = indexOfTab(comp);
        if (index < 0) {
            throw new IllegalArgumentException("Not a tab of this pane: " + comp);
        }
        // The button is selected even when comp is already shown, so the bar matches when the call
        // comes from code rather than a click; listeners hear only of real changes.
        tabButtons.get(index).setSelected(true);
        if (selected != comp) {
            selected = comp;
            cardLayout.show(cards, "tab" + System.identityHashCode(comp));
            fireStateChanged();
        }
    }

    /**
     * Shows the tab of comp.
     */
    public void show(Component comp) {
        setSelectedComponent(comp);
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        // getListeners returns an array, so a listener may add or remove listeners while the event
        // is going out.
        for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
