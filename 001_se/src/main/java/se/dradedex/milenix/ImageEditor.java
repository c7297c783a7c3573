package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.IOException;

import javax.swing.Action;

import se.dradedex.io.LinkFile;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * The external image editor: the program the system edits images with.
 */
public class ImageEditor {

    private static final ImageEditor instance = new ImageEditor();

    private final Action editAction = new LambdaAction<>(this::editSelected);

    public static ImageEditor getInstance() {
        return instance;
    }

    /**
     * The action that opens the images selected in the explorer in the external editor, or null
     * when the system has no editor to open them in.
     */
    public Action getEditAction() {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.EDIT) ? editAction : null;
    }

    private void editSelected() {
        MileNixFrame frame = MileNixContext.getInstance().getFrame();
        for (AlbumObject ao : frame.albumExplorer.explorer.listSelectedAlbumObjects()) {
            try {
                Desktop.getDesktop().edit(LinkFile.getResolvedTarget(ao));
            } catch (IOException | RuntimeException ex) {
                Debug.showErrorDialog(frame, ex);
                return;
            }
        }
    }
}
