package se.dradedex.explorer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;

/**
 * Album objects dragged or put on the clipboard: as album objects for MileNix itself, and as the
 * list of their files for other programs.
 */
public class AlbumObjectTransferable implements Transferable {

    private static final DataFlavor[] flavors = { AlbumObject.albumObjectFlavor, DataFlavor.javaFileListFlavor };
    private final List<AlbumObject> objects;

    public AlbumObjectTransferable(List<AlbumObject> objects) {
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavors[0].equals(flavor) || flavors[1].equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (AlbumObject.albumObjectFlavor.equals(flavor)) {
            return objects;
        }
        if (DataFlavor.javaFileListFlavor.equals(flavor)) {
            // Links give their targets, the files other programs can use
            List<File> files = objects.stream().map(ao -> LinkFile.getResolvedTarget(ao)).collect(Collectors.toList());
            return files;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
