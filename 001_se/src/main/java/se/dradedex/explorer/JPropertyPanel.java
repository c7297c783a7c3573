package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JSmartTextField;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The panel right of the image in the edit view: buttons to the previous and next object, the
 * title, keywords and rating of the object, and the collapsible tabs that filters, skins and
 * plug-ins add. Whether a tab is expanded is remembered by its title.
 */
public class JPropertyPanel extends JPanel {

    private static final Preferences prefs = Preferences.userNodeForPackage(JPropertyPanel.class).node("propertyTabs");

    private final JEditPanel editPanel;
    public final JButton previousImage = new JButton(Icons.get("previous"));
    public final JButton nextImage = new JButton(Icons.get("next"));
    public final RatingBar rating = new RatingBar();
    private final JSmartTextField titleField = new JSmartTextField(20).spelling();
    private final JSmartTextField keywordsField = new JSmartTextField(20);
    private AlbumObject ao;
    private String savedTitle = "", savedKeywords = "";

    public JPropertyPanel(JEditPanel editPanel) {
        this.editPanel = editPanel;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        // The edit panel's browse actions are made after this panel, so they are looked up on click
        previousImage.setToolTipText(Msg.get("edit.previousImageToolTip"));
        previousImage.addActionListener(e -> editPanel.previousImageAction.actionPerformed(e));
        nextImage.setToolTipText(Msg.get("edit.nextImageToolTip"));
        nextImage.addActionListener(e -> editPanel.nextImageAction.actionPerformed(e));
        JPanel browse = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
        browse.setOpaque(false);
        browse.add(previousImage);
        browse.add(nextImage);
        add(align(browse));

        JPanel info = new JPanel(new GridBagLayout());
        info.setOpaque(false);
        addRow(info, 0, Msg.get("edit.titleLabel"), titleField);
        addRow(info, 1, Msg.get("edit.keywords"), keywordsField);
        addRow(info, 2, Msg.get("edit.rating"), rating);
        titleField.addActionListener(e -> save());
        keywordsField.addActionListener(e -> save());
        add(align(info));
        setAlbumObject(null);
    }

    private static void addRow(JPanel panel, int row, String label, JComponent comp) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(2, 0, 2, 6);
        c.anchor = GridBagConstraints.LINE_END;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = comp instanceof JSmartTextField ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        panel.add(comp, c);
    }

    private static JComponent align(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /**
     * Shows the properties of ao, or empty fields for null.
     */
    public void setAlbumObject(AlbumObject ao) {
        save(); // what was typed for the object left behind
        this.ao = ao;
        savedTitle = ao != null && ao.getTitle() != null ? ao.getTitle() : "";
        savedKeywords = ao != null && ao.getKeywords() != null ? ao.getKeywords() : "";
        titleField.setText(savedTitle);
        keywordsField.setText(savedKeywords);
        rating.setValue(ao != null ? ao.getRating() : 0);
        titleField.setEnabled(ao != null);
        keywordsField.setEnabled(ao != null);
        rating.setEnabled(ao != null);
    }

    /**
     * Stores the changed title and keywords in the object.
     */
    public void save() {
        if (ao == null) {
            return;
        }
        try {
            if (!titleField.getText().equals(savedTitle)) {
                ao.setTitle(titleField.getText());
                savedTitle = titleField.getText();
            }
            if (!keywordsField.getText().equals(savedKeywords)) {
                ao.setKeywords(keywordsField.getText());
                savedKeywords = keywordsField.getText();
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(editPanel, ex);
        }
    }

    /**
     * Adds panel as a collapsible tab with the given title.
     */
    public void addTab(String title, JComponent panel) {
        JCollapsiblePanel tab = new JCollapsiblePanel();
        tab.setTitle(title);
        tab.getContentPanel().add(panel, BorderLayout.CENTER);
        addTab(tab);
    }

    /**
     * Adds a tab, expanded as it was when the user last left a tab of that title.
     */
    public void addTab(JCollapsiblePanel tab) {
        String key = tab.getTitle() != null ? tab.getTitle() : "";
        tab.setExpanded(prefs.getBoolean(key, tab.isExpanded()));
        tab.addPropertyChangeListener("expanded", evt -> prefs.putBoolean(key, tab.isExpanded()));
        add(align(tab));
        revalidate();
        repaint();
    }

    /**
     * Removes the tab holding panel, or panel itself if it is a tab.
     */
    public void removeTab(JComponent panel) {
        for (Component c : getComponents()) {
            if (c == panel || (c instanceof JCollapsiblePanel && ((JCollapsiblePanel) c).getContentPanel().isAncestorOf(panel))) {
                remove(c);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Five stars to rate the object with; clicking the star already chosen clears the rating.
     */
    public class RatingBar extends JPanel {
        private final JLabel[] stars = new JLabel[5];
        private int value = 0;

        RatingBar() {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            setOpaque(false);
            for (int i = 0; i < stars.length; i++) {
                int r = i + 1;
                stars[i] = new JLabel();
                stars[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                stars[i].setPreferredSize(new Dimension(18, 18));
                stars[i].addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (isEnabled()) {
                            changeValue(r == value ? 0 : r);
                        }
                    }
                });
                add(stars[i]);
            }
            setValue(0);
        }

        /**
         * Shows the rating without storing it.
         */
        public void setValue(int rating) {
            value = Math.max(0, Math.min(5, rating));
            for (int i = 0; i < stars.length; i++) {
                stars[i].setText(i < value ? "\u2605" : "\u2606");
            }
        }

        /**
         * Sets the rating of the object, as the user chose it.
         */
        public void changeValue(int rating) {
            setValue(rating);
            if (ao != null && ao.getRating() != value) {
                try {
                    ao.setRating(value);
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(editPanel, ex);
                }
            }
        }
    }
}
