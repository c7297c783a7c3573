/*
 * Edits the title and caption of the explorer's current folder, following the explorer's
 * "currentFolder" property. Each change of folder first saves what was typed for the previous
 * folder, then loads the new folder's texts and records them as shown. save writes back only the
 * fields whose text differs from what was shown; it runs on Enter in the title or when either
 * field loses focus. With no folder, the fields are empty and disabled.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The panel right of the explorer, showing the title and caption of the folder being explored.
 * Changes are stored when a field is left or Enter is pressed in the title.
 */
public class JFolderPropertyPanel extends JPanel {

    private final MileNixExplorer context;
    private final JLabel nameLabel = new JLabel();
    private final JSmartTextField titleField = new JSmartTextField(16).spelling();
    private final JSmartTextArea captionArea = new JSmartTextArea(6, 16).spelling();
    private AlbumObject folder;
    // The texts shown for the folder: only what is typed over them here is stored
    private String shownTitle, shownCaption;

    public JFolderPropertyPanel(MileNixExplorer context) {
        super(new BorderLayout());
        this.context = context;
        // A configured width is used only when positive; otherwise the width is 220.
        int width = Config.getConfig().getFolderPropertiesWidth();
        setPreferredSize(new Dimension(width > 0 ? width : 220, 100));
        // A zero minimum size lets the surrounding layout shrink the panel away entirely.
        setMinimumSize(new Dimension(0, 0));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        Box box = new Box(BoxLayout.Y_AXIS);
        nameLabel.setFont(nameLabel.getFont().deriveFont(java.awt.Font.BOLD));
        box.add(left(nameLabel));
        box.add(Box.createVerticalStrut(8));
        box.add(left(new JLabel(Msg.get("edit.titleLabel"))));
        box.add(left(titleField));
        box.add(Box.createVerticalStrut(8));
        box.add(left(new JLabel(Msg.get("ui.caption"))));
        captionArea.setLineWrap(true);
        captionArea.setWrapStyleWord(true);
        box.add(left(new JScrollPane(captionArea)));
        add(box, BorderLayout.NORTH);
        titleField.addActionListener(e -> save());
        FocusAdapter saver = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                save();
            }
        };
        titleField.addFocusListener(saver);
        captionArea.addFocusListener(saver);
        // This listener is what drives the panel; the new value must be an AlbumObject or null.
        context.addPropertyChangeListener("currentFolder", evt -> setFolder((AlbumObject) evt.getNewValue()));
        // Runs last so the panel starts empty and disabled; the save inside is a no-op because no
        // folder is set yet.
        reset();
    }

    private static javax.swing.JComponent left(javax.swing.JComponent c) {
        c.setAlignmentX(LEFT_ALIGNMENT);
        return c;
    }

    private void setFolder(AlbumObject folder) {
        // Must come before folder is replaced, or edits typed for the old folder would be written
        // into the new one.
        save();
        this.folder = folder;
        // A single space keeps the label's line height when no folder is shown.
        nameLabel.setText(folder != null ? folder.getName() : " ");
        titleField.setText(folder != null && folder.getTitle() != null ? folder.getTitle() : "");
        captionArea.setText(folder != null && folder.getComment() != null ? folder.getComment() : "");
        // Taken from the fields after setting them, so a null title is recorded as "" and an
        // untouched empty field is never written back.
        shownTitle = titleField.getText();
        shownCaption = captionArea.getText();
        titleField.setEnabled(folder != null);
        captionArea.setEnabled(folder != null);
    }

    /**
     * Shows no folder, as when no project is loaded.
     */
    public void reset() {
        setFolder(null);
    }

    private void save() {
        // Nothing to store while no folder is shown.
        if (folder == null) {
            return;
        }
        try {
            // If setTitle throws, the caption is not tried and both shown values stay unchanged,
            // so the next save retries both.
            if (!titleField.getText().equals(shownTitle)) {
                folder.setTitle(titleField.getText());
                shownTitle = titleField.getText();
            }
            if (!captionArea.getText().equals(shownCaption)) {
                folder.setComment(captionArea.getText());
                shownCaption = captionArea.getText();
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(context, ex);
        }
    }
}
