package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The caption (comment) of the object in the edit view, below the image.
 */
public class JCommentPanel extends JPanel {

    private final JEditPanel editPanel;
    private final JSmartTextArea commentArea = new JSmartTextArea(3, 40).spelling();
    private AlbumObject ao;
    private String savedComment = "";

    public JCommentPanel(JEditPanel editPanel) {
        super(new BorderLayout());
        this.editPanel = editPanel;
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        add(new JLabel(Msg.get("ui.caption")), BorderLayout.NORTH);
        add(new JScrollPane(commentArea), BorderLayout.CENTER);
        setAlbumObject(null);
    }

    /**
     * Shows the caption of ao, or nothing for null.
     */
    public void setAlbumObject(AlbumObject ao) {
        save(); // what was typed for the object left behind
        this.ao = ao;
        String comment = ao != null ? ao.getComment() : null;
        savedComment = comment != null ? comment : "";
        commentArea.setText(savedComment);
        commentArea.setCaretPosition(0);
        commentArea.setEnabled(ao != null);
    }

    /**
     * Stores the caption in the object if it was changed.
     */
    public void save() {
        if (ao != null && !commentArea.getText().equals(savedComment)) {
            try {
                ao.setComment(commentArea.getText());
                savedComment = commentArea.getText();
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(editPanel, ex);
            }
        }
    }
}
