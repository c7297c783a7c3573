/*
 * The general page of the album settings. The title and description fields edit the root folder
 * set by setAlbumObject. saveAlbumObject writes them back when either field loses focus and also
 * whenever the settings binder writes, so text still being typed is stored on apply. The directory
 * fields each get a selector limited to folders. All four labels take their text and tool tips
 * from annotation keys through Msg.maintainTranslated.
 */
package se.dradedex.milenix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The general page of the album settings: the album's title and description (kept in the root
 * folder) and the image and output directories. The directory fields are bound by name to the
 * engine's properties; the title and description are stored in the root folder when the settings
 * are applied or the fields are left.
 */
public class JGeneralSettingsPanel extends ControlPanel {

    /**
     * The label is created empty; its text comes from this key, filled in by maintainTranslated.
     */
    @Text("ui.albumTitle")
    private JLabel albumTitleLabel = new JLabel();
    private JTextField albumTitle = new JSmartTextField(30).spelling();
    @Text("ui.albumDescription")
    private JLabel albumDescriptionLabel = new JLabel();
    private JSmartTextArea albumDescription = new JSmartTextArea(4, 30).spelling();
    @Text("ui.imageDirectory")
    @ToolTipText("ui.imageDirectoryToolTip")
    JLabel directoryLabel = new JLabel();
    public JTextField directory = new JTextField(30);
    @Text("ui.outputDirectory")
    @ToolTipText("ui.outputDirectoryToolTip")
    JLabel outputDirectoryLabel = new JLabel();
    public JTextField outputDirectory = new JTextField(30);
    /**
     * The root folder being edited. When it is null, the fields are disabled and saving does
     * nothing.
     */
    private AlbumObject root;

    public JGeneralSettingsPanel(JSettingsWindow window) {
        // Fills the annotated labels, which are created without text.
        Msg.maintainTranslated(this);
        albumDescription.setLineWrap(true);
        albumDescription.setWrapStyleWord(true);
        // Links each label to its field, so the label's mnemonic and accessible name refer to that
        // field.
        directoryLabel.setLabelFor(directory);
        outputDirectoryLabel.setLabelFor(outputDirectory);
        // Each selector writes the chosen folder into its text field and offers folders only.
        JFileSelector directorySelector = new JFileSelector(directory);
        directorySelector.setDirectories(true);
        JFileSelector outputDirectorySelector = new JFileSelector(outputDirectory);
        outputDirectorySelector.setDirectories(true);

        add("label", albumTitleLabel);
        add("tab hfill", albumTitle);
        add("br label vtop", albumDescriptionLabel);
        add("tab hfill", new JScrollPane(albumDescription));
        add("p label", directoryLabel);
        add("tab hfill", directory);
        add(directorySelector);
        add("br label", outputDirectoryLabel);
        add("tab hfill", outputDirectory);
        add(outputDirectorySelector);

        // One listener shared by both fields, saving whichever changed.
        FocusAdapter saver = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                saveAlbumObject();
            }
        };
        albumTitle.addFocusListener(saver);
        albumDescription.addFocusListener(saver);
        // Saving on write covers the case where the user applies the settings while a field still
        // has focus.
        window.parent.binder.onWrite(this::saveAlbumObject);
    }

    /**
     * Shows the title and description of the album's root folder.
     */
    public void setAlbumObject(AlbumObject root) {
        this.root = root;
        // A missing root or a null title shows as an empty field.
        albumTitle.setText(root != null && root.getTitle() != null ? root.getTitle() : "");
        String description = root != null ? root.getComment() : null;
        albumDescription.setText(description != null ? description : "");
        // Scrolls a long description back to its start.
        albumDescription.setCaretPosition(0);
        albumTitle.setEnabled(root != null);
        albumDescription.setEnabled(root != null);
    }

    /**
     * Stores a changed title or description in the root folder.
     */
    private void saveAlbumObject() {
        // With no root folder there is nowhere to store the text.
        if (root == null) {
            return;
        }
        try {
            // A null title compares as "", so an empty field leaves a null title untouched. Typing
            // "Trip" leads to setTitle("Trip").
            String title = root.getTitle() != null ? root.getTitle() : "";
            if (!albumTitle.getText().equals(title)) {
                root.setTitle(albumTitle.getText());
            }
            String description = root.getComment() != null ? root.getComment() : "";
            if (!albumDescription.getText().equals(description)) {
                root.setComment(albumDescription.getText());
            }
        } catch (IOException ex) {
            // If storing the title fails, the description is not stored either, since the
            // exception skips that step.
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }
}
