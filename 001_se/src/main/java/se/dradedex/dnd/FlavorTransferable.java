package se.dradedex.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A Transferable that offers a few flavors, each with its own data, which is made when it is asked
 * for. The flavors are offered in the order they were added.
 */
public class FlavorTransferable implements Transferable {

    private final List<DataFlavor> flavors = new ArrayList<>();
    private final List<Supplier<?>> data = new ArrayList<>();

    /**
     * Offers the flavor, with the data the supplier gives.
     */
    public FlavorTransferable add(DataFlavor flavor, Supplier<?> supplier) {
        flavors.add(flavor);
        data.add(supplier);
        return this;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return indexOf(flavor) >= 0;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        int index = indexOf(flavor);
        if (index < 0) {
            throw new UnsupportedFlavorException(flavor);
        }
        return data.get(index).get();
    }

    private int indexOf(DataFlavor flavor) {
        for (int i = 0; i < flavors.size(); i++) {
            if (flavors.get(i).equals(flavor)) {
                return i;
            }
        }
        return -1;
    }
}
