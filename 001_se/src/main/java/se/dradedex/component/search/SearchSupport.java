package se.dradedex.component.search;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.dradedex.component.StateMonitor;

/**
 * Makes a text field search the texts of a user interface: while the user types, the matching
 * places are listed under the field, and choosing one (or pressing Enter for the first) takes the
 * user there.
 */
public class SearchSupport {

    private static final int MAX_RESULTS = 20;

    private final JTextField field;
    private final UITarget.Provider provider;
    private final JPopupMenu popup = new JPopupMenu();
    private List<UITarget> results = List.of();

    public SearchSupport(JTextField field, UITarget.Provider provider) {
        this.field = field;
        this.provider = provider;
        popup.setFocusable(false);
        StateMonitor.monitoring(field).whenChanged(c -> SwingUtilities.invokeLater(this::search));
        field.addActionListener(ae -> {
            if (!results.isEmpty()) {
                popup.setVisible(false);
                results.get(0).open(null);
            }
        });
    }

    private void search() {
        String query = field.getText().trim();
        popup.setVisible(false);
        popup.removeAll();
        results = query.length() < 2 ? List.of() : provider.find(query);
        if (results.isEmpty() || !field.isShowing()) {
            return;
        }
        for (UITarget target : results.subList(0, Math.min(MAX_RESULTS, results.size()))) {
            JMenuItem item = new JMenuItem(target.toString());
            item.addActionListener(ae -> target.open(null));
            popup.add(item);
        }
        popup.show(field, 0, field.getHeight());
        field.requestFocusInWindow();
    }
}
