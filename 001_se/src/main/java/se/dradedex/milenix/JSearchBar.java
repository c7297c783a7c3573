package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

import se.dradedex.component.JIconTextField;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.UITarget;

/**
 * Search field that drops down at the top of the main window and finds the places in the user
 * interface (main window, album settings and preferences) whose texts hold what is typed.
 * Choosing a hit takes the user there. Escape or leaving the field closes it.
 */
public class JSearchBar extends JWindow {

    private final MileNixFrame frame;
    private final JIconTextField field = new JIconTextField(24);

    public JSearchBar(MileNixFrame frame) {
        super(frame);
        this.frame = frame;
        field.setIcon(Icons.small("btn-view"));
        field.setToolTipText(Msg.get("ui.searchToolTip"));
        field.setFont(field.getFont().deriveFont(field.getFont().getSize2D() + 2));
        JComponent content = (JComponent) getContentPane();
        content.setLayout(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        content.add(field);
        new SearchSupport(field, new UITarget.Provider(frame.getContentPane()) {
            @Override
            public List<UITarget> find(String query) {
                List<UITarget> found = new ArrayList<>(super.find(query));
                for (Container root : new Container[] {frame.settingsWindow.getContentPane(), frame.preferencesWindow.getContentPane()}) {
                    found.addAll(new UITarget.Provider(root).find(query));
                }
                return found;
            }
        });
        content.registerKeyboardAction(e -> setVisible(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        field.addActionListener(e -> setVisible(false));
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // Focus going to the hits popup keeps the bar open
                if (e.getOppositeWindow() == null || e.getOppositeWindow().getOwner() != JSearchBar.this) {
                    setVisible(false);
                }
            }
        });
    }

    /**
     * Shows the search bar at the top center of the main window, with the field focused.
     */
    public void activate() {
        pack();
        Point p = frame.getContentPane().getLocationOnScreen();
        setLocation(p.x + (frame.getContentPane().getWidth() - getWidth()) / 2, p.y + 8);
        setVisible(true);
        toFront();
        field.selectAll();
        field.requestFocus();
    }
}
