package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import net.milenix.views.View;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {
    public final MileNixFrame parent;
    AlbumObject currentFolder;

    // Actions

    @Text("edit.paste")
    @Icon("16x16/paste.svg")
    public Action pasteAction;

    // User interface elements

    public JPanel notificationPanel;
    private JComponent notification;

    public JPanel rightPanel;
    public JExplorerPanel explorer;

    private Transferable clipboardContents;


    /**
     * Try to create a view and add it to the album, if ok then start renaming the newly added
     * view.
     *
     * @param view the view to create
     */
    private void createView(View view, String suggestedName) {

        /* 1. Let view show a user interface to query for any preferences. */
        JComponent ui = view.getUserInterface(null, this);

        /* 2. Allow user to cancel view creation. */
        JOptionPane optPane = new JOptionPane(ui, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = optPane.createDialog(parent, Msg.get("ui.newView"));
        ContextHelp.getInstance().installHelpButton(dialog, ContextHelp.Corner.TOP_RIGHT);
        dialog.pack();
        dialog.setVisible(true);
        // The option pane value is null when the dialog is closed without a button, so anything
        // other than an Integer equal to OK_OPTION cancels creation.
        if (!(optPane.getValue() instanceof Integer) || (!((Integer) optPane.getValue()).equals(JOptionPane.OK_OPTION)))
            return;

        try {
            int insertIndex = explorer.findInsertIndex(); // find index where to insert view
            AlbumObject ao = currentFolder.createView( // create view
                view, insertIndex, suggestedName);
            // The same insert index is used for the album and the UI so both keep the same order.
            MileNixObject jao = addJAO(insertIndex, ao); // add ao to user interface
            explorer.validate();
            explorer.repaint();

            // rename new view immediately
            jao.setRenaming();

            SwingUtilities.invokeLater(() -> explorer.scrollRectToVisible(jao.getBounds())); // scroll once layout is done

        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }

    private void revealAttachment(Attachments.Type type) {
        // Acts on the single selected object only.
        MyDesktop.getDesktop().browseFileDirectory(explorer.selectionModel.getSingleSelected().ao.getAttachments().get(type));
    }

    private void deleteAttachements(Attachments.Type type) {
        // Counts only selected objects that actually have this attachment type, so the
        // confirmation shows the real number of files.
        long count = explorer.objects().filter(jao -> jao.isSelected())
            .filter(jao -> jao.ao.getAttachments().isPresent(type)).count();

        // List the selected photos
        explorer.listSelectedAlbumObjects();

        // Check if it's ok to delete these many files permanently
        if (count > 0) {
            int answer = JOptionPane.showConfirmDialog(this,
                Msg.get("edit.deletePermanentlyInfo", count), Msg.get("edit.deleteFilesTitle"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) return;
        }

        // Do the actual deletion
        explorer.objects().filter(jao -> jao.isSelected())
            .map(jao -> jao.ao)
            .filter(ao -> ao.getAttachments().isPresent(type))
            .forEach(ao -> ao.getAttachments().set(null, type));
    }

    private static <T extends AbstractButton> T beefUp(T b) {
        Font f = b.getFont();
        b.setFont(f.deriveFont(Font.BOLD));
        // The size is taken from the original font, so a 12 pt font becomes 14 pt. Deriving from
        // the current font keeps the bold style set above.
        b.setFont(b.getFont().deriveFont(f.getSize2D() + 2));
        return b;
    }
    /**
     * Set a new notification panel.
     *
     * @param notification if null, remove the notification
     *
     * @return old notification panel
     */
    public JComponent setNotification(JComponent notification) {
        // Only one notification is shown at a time, so the previous one is removed before the new
        // one is added.
        JComponent oldNotification = this.notification;

        if (this.notification != null) {
            notificationPanel.remove(this.notification);
        }
        this.notification = notification;
        if (notification != null) {
            notificationPanel.add(notification, BorderLayout.NORTH);
        }

        // The panel is validated so the added or removed notification changes the layout right
        // away.
        rightPanel.validate();

        return oldNotification;
    }
    /**
     * Get notification.
     */
    public JComponent getNotification() {
        return notification;
    }

    void flavorChange() {
        // We were informed that the clipboard content has changed
        // but the new clipboard content may not be available yet,
        // so wait briefly before asking for it

        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            // Passing this as requestor registers nothing; a null result or an unavailable
            // clipboard leaves paste disabled.
            clipboardContents = clipboard.getContents(this);
        } catch (IllegalStateException ex) {
            // clipboard is currently unavailable
            clipboardContents = null;
        }

        updatePasteAction();
    }

    private void updatePasteAction() {
        // Paste is enabled for a file list in any state, but a copied field needs at least one
        // selected object to paste into.
        pasteAction.setEnabled((clipboardContents != null
             && clipboardContents.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            || (clipboardContents != null
                && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor)
                && explorer.selectionModel.getSelectionCount() > 0));

        // A copied field renames the paste action after its field type; anything else resets it to
        // the plain label.
        if (clipboardContents != null
            && clipboardContents.isDataFlavorSupported(DetailsEditor.fieldFlavor)) {
            try {
                DetailsEditor.FieldClip clip = (DetailsEditor.FieldClip) clipboardContents.getTransferData(
                    DetailsEditor.fieldFlavor);
                DetailsEditor.ReadWriteField field = clip.field;
                pasteAction.putValue(Action.NAME, Msg.get("edit.pasteSpecified", field.type.toString()));
            } catch (UnsupportedFlavorException | IOException ex) {
                Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
            pasteAction.putValue(Action.NAME, Msg.get("edit.paste"));
    }

    private MileNixFrame parent() {return parent;}
}
