package se.dradedex.component.tags;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Tags (keywords) being dragged: a collection of strings in the tags flavor, or the tags joined by
 * commas as plain text.
 */
public class TagsTransferable implements Transferable {

    public static final DataFlavor tagsFlavor = new DataFlavor(Collection.class, "Tags");

    private final Collection<String> tags;

    public TagsTransferable(Collection<String> tags) {
        this.tags = new ArrayList<>(tags);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { tagsFlavor, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return tagsFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (tagsFlavor.equals(flavor)) {
            return new ArrayList<>(tags);
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            return String.join(", ", tags);
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
