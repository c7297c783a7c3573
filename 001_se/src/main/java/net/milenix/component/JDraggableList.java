package net.milenix.component;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import se.dradedex.util.PersistentList;

/**
 * A list whose items are put in order by dragging them. Made with a secondary list, it holds a
 * choice out of all items: items are dragged between the two lists, and this list holds the chosen
 * ones in their order. Items may be components (shown as they are), enums or other objects. The
 * stored content is the items' names: a component's name, an enum's name or the text of the item.
 */
public class JDraggableList<T> extends JList<T> implements PersistentList {

    private final T[] allItems;
    private final DefaultListModel<T> model = new DefaultListModel<>();
    private final JList<T> secondaryList;

    /**
     * A list of the given items to put in order.
     */
    public JDraggableList(T[] items) {
        this(items, null, items);
    }

    /**
     * A choice out of all items, of which the given items are chosen at first. The others are in
     * the secondary list.
     */
    @SafeVarargs
    public JDraggableList(T[] all, T... chosen) {
        this(all, new JList<>(new DefaultListModel<>()), chosen);
    }

    private JDraggableList(T[] all, JList<T> secondaryList, T[] chosen) {
        this.allItems = all;
        this.secondaryList = secondaryList;
        setModel(model);
        ItemMover mover = new ItemMover();
        for (JList<T> list : lists()) {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setDragEnabled(true);
            list.setDropMode(DropMode.INSERT);
            list.setTransferHandler(mover);
            list.setCellRenderer(new ItemRenderer());
        }
        setContent(chosen);
    }

    public JList<T> getSecondaryList() {
        return secondaryList;
    }

    /**
     * Makes the font of the list(s) a few points smaller.
     */
    public JDraggableList<T> small() {
        for (JList<T> list : lists()) {
            list.setFont(list.getFont().deriveFont(Math.max(list.getFont().getSize2D() - 3, 9)));
        }
        return this;
    }

    /**
     * Puts the given items in this list, in this order, and all other items in the secondary list.
     */
    public void setContent(T[] content) {
        List<T> chosen = Arrays.asList(content);
        model.clear();
        chosen.forEach(model::addElement);
        if (secondaryList != null) {
            DefaultListModel<T> rest = (DefaultListModel<T>) secondaryList.getModel();
            rest.clear();
            Arrays.stream(allItems).filter(t -> !chosen.contains(t)).forEach(rest::addElement);
        }
    }

    @Override
    public List<String> getContent() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            names.add(nameOf(model.get(i)));
        }
        return names;
    }

    /**
     * Puts the items of the given names in this list in this order. Unknown names are skipped;
     * without a secondary list, items not named follow in their former order.
     */
    @Override
    public void setContent(List<String> data) {
        List<T> chosen = new ArrayList<>();
        for (String name : data) {
            Arrays.stream(allItems).filter(t -> nameOf(t).equals(name) && !chosen.contains(t))
                    .findFirst().ifPresent(chosen::add);
        }
        if (secondaryList == null) {
            for (int i = 0; i < model.getSize(); i++) {
                if (!chosen.contains(model.get(i))) {
                    chosen.add(model.get(i));
                }
            }
        }
        @SuppressWarnings("unchecked")
        T[] content = chosen.toArray((T[]) java.lang.reflect.Array.newInstance(allItems.getClass().getComponentType(), 0));
        setContent(content);
    }

    private static String nameOf(Object item) {
        if (item instanceof Component && ((Component) item).getName() != null) {
            return ((Component) item).getName();
        }
        return item instanceof Enum ? ((Enum<?>) item).name() : String.valueOf(item);
    }

    private List<JList<T>> lists() {
        List<JList<T>> lists = new ArrayList<>();
        lists.add(this);
        if (secondaryList != null) {
            lists.add(secondaryList);
        }
        return lists;
    }

    private static class ItemRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            if (value instanceof JComponent) {
                JComponent comp = (JComponent) value;
                comp.setOpaque(true);
                comp.setFont(list.getFont());
                comp.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
                comp.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
                return comp;
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Moves the dragged item to where it is dropped, within a list or from one list to the other.
     */
    private class ItemMover extends TransferHandler {

        private final DataFlavor flavor = new DataFlavor(Integer.class, "List index");
        private JList<T> source;

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected Transferable createTransferable(JComponent c) {
            source = (JList<T>) c;
            int index = source.getSelectedIndex();
            if (index < 0) {
                return null;
            }
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] { flavor };
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor f) {
                    return flavor.equals(f);
                }

                @Override
                public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                    if (!isDataFlavorSupported(f)) {
                        throw new UnsupportedFlavorException(f);
                    }
                    return index;
                }
            };
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return support.isDrop() && support.isDataFlavorSupported(flavor) && source != null
                    && lists().contains(support.getComponent());
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            try {
                int from = (Integer) support.getTransferable().getTransferData(flavor);
                JList<T> target = (JList<T>) support.getComponent();
                int to = ((JList.DropLocation) support.getDropLocation()).getIndex();
                DefaultListModel<T> fromModel = (DefaultListModel<T>) source.getModel();
                DefaultListModel<T> toModel = (DefaultListModel<T>) target.getModel();
                T item = fromModel.remove(from);
                if (fromModel == toModel && to > from) {
                    to--;
                }
                to = Math.max(0, Math.min(to, toModel.getSize()));
                toModel.add(to, item);
                target.setSelectedIndex(to);
                return true;
            } catch (UnsupportedFlavorException | java.io.IOException ex) {
                return false;
            }
        }
    }
}
