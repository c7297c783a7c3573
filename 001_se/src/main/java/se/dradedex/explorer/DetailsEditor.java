/*
 * Shows an album object's fields as editable cells. ReadWriteField says how to read a field as
 * text and how to write it back. FieldCell swaps a label for a text field with a CardLayout while
 * editing; when editing ends, it saves changed text through the field's saver and then reads the
 * value again. The outer class puts one cell per chosen field in a single grid row for the list
 * view. FieldEditor wraps one centered cell for the labels under a thumbnail, where Tab moves
 * editing on to the neighbouring object. Copying a field puts a FieldClip holding the field and
 * its text on the system clipboard.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.dradedex.dnd.FlavorTransferable;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The label of an object in the details (list) view: one column for each field chosen in the
 * preferences. Editing turns the writable fields into text fields. A field's value can be copied
 * from its popup menu and pasted into other objects.
 */
class DetailsEditor extends MileNixObject.LabelEditor {

    /** The flavor of a copied field value, a FieldClip, which stays within this program */
    static final DataFlavor fieldFlavor = localFlavor();

    /**
     * The JVM-local MIME type hands the FieldClip object itself to a paste within this program.
     * Passing FieldClip's own class loader lets the class named in the MIME type be found.
     */
    private static DataFlavor localFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + FieldClip.class.getName(),
                    "Album object field", FieldClip.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // Wrapped in an unchecked exception because the method runs from a static field
            // initializer, which cannot throw a checked exception.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Writes a field value to an album object.
     */
    interface Saver {
        /**
         * Unlike BiConsumer, this may throw IOException; FieldCell.setEditing catches it and shows
         * an error dialog.
         */
        void accept(AlbumObject ao, String value) throws IOException;
    }

    /**
     * A field of an album object: how to read it as text, and how to write it (null if read-only).
     */
    static class ReadWriteField {
        final Config.FieldType type;
        final Function<AlbumObject, String> reader;
        /**
         * Null for read-only fields; FieldCell.isWritable and setEditing rely on that.
         */
        final Saver saver;

        ReadWriteField(Config.FieldType type, Function<AlbumObject, String> reader, Saver saver) {
            this.type = type;
            this.reader = reader;
            this.saver = saver;
        }

        String read(AlbumObject ao) {
            // Null from the reader becomes "", so display and the change check in setEditing never
            // get null.
            String s = reader.apply(ao);
            return s != null ? s : "";
        }

        /**
         * Only fileName, title, caption and keywords get a saver. Rating, category and every other
         * type, which fall to the date reader, are read-only.
         */
        static ReadWriteField of(Config.FieldType type) {
            switch (type) {
                case fileName:
                    return new ReadWriteField(type, AlbumObject::getName, (ao, v) -> {
                        // When setName returns false the rename was refused, so this only beeps;
                        // the reload after saving then shows the old name again.
                        if (!ao.setName(v)) {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    });
                case title:
                    return new ReadWriteField(type, AlbumObject::getTitle, AlbumObject::setTitle);
                case caption:
                    return new ReadWriteField(type, AlbumObject::getComment, AlbumObject::setComment);
                case keywords:
                    return new ReadWriteField(type, AlbumObject::getKeywords, (ao, v) -> ao.setKeywords(v));
                case rating:
                    // The rating is clamped to 0..5 and used as the length of a prefix of the
                    // five-character string. A rating of 3 gives the first three characters, 7
                    // gives all five, and -1 gives "".
                    return new ReadWriteField(type, ao -> "\u2605\u2605\u2605\u2605\u2605".substring(0, Math.max(0, Math.min(5, ao.getRating()))), null);
                case category:
                    return new ReadWriteField(type, ao -> ao.getCategory().getPrintableName(), null);
                default:
                    return new ReadWriteField(type, ao -> {
                        // A camera date of 0 means none is known, so the file's last-modified time
                        // is shown instead.
                        long t = ao.getCameraDate() != 0 ? ao.getCameraDate() : ao.getLastModified();
                        return Config.getConfig().getDateFormatter().format(new Date(t));
                    }, null);
            }
        }
    }

    /**
     * A copied field value, to be pasted into the same field of other objects.
     */
    static class FieldClip extends FlavorTransferable {
        final ReadWriteField field;
        final String stringValue;

        FieldClip(ReadWriteField field, String stringValue) {
            this.field = field;
            this.stringValue = stringValue;
            // The local flavor returns the clip itself, so a paste in this program gets both the
            // field and its text. Other programs get the plain string flavor added next.
            add(fieldFlavor, () -> this);
            add(DataFlavor.stringFlavor, () -> stringValue);
        }
    }

    /**
     * One field of an object: a label that turns into a text field while edited. Mouse events on
     * the label go on to the object, so clicks select it as anywhere else on it.
     */
    static class FieldCell extends JPanel {
        final ReadWriteField field;
        final JLabel label = new JLabel();
        final JTextField textField = new JTextField();
        /**
         * The object this cell belongs to: mouse events, the end of editing and the current
         * AlbumObject all go through it.
         */
        private final MileNixObject jao;
        private final CardLayout cards = new CardLayout();
        /**
         * The last text shown, which Escape restores and which setEditing compares with the typed
         * text to decide whether to save.
         */
        private String value = "";
        private boolean editing = false;

        FieldCell(MileNixObject jao, ReadWriteField field, int alignment, boolean copyable) {
            this.jao = jao;
            this.field = field;
            // The first card added, "label", is the one shown until editing starts.
            setLayout(cards);
            setOpaque(false);
            label.setHorizontalAlignment(alignment);
            label.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
            textField.setHorizontalAlignment(alignment);
            add(label, "label");
            add(textField, "field");
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    forward(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    forward(e);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    forward(e);
                }

                private void forward(MouseEvent e) {
                    // All three mouse handlers check for the popup trigger, because which event is
                    // the trigger differs between platforms. Only copyable (details view) cells
                    // whose field is writable get the copy menu.
                    if (copyable && isWritable() && e.isPopupTrigger()) {
                        JPopupMenu popup = new JPopupMenu();
                        JMenuItem copy = new JMenuItem(Msg.get("edit.copy") + " " + field.type);
                        copy.addActionListener(ae -> Toolkit.getDefaultToolkit().getSystemClipboard()
                                .setContents(new FieldClip(field, value), jao.context.context));
                        popup.add(copy);
                        popup.show(label, e.getX(), e.getY());
                    } else {
                        // The event is converted to the object's coordinates so that selection and
                        // dragging work as if the object itself had been clicked.
                        jao.dispatchEvent(SwingUtilities.convertMouseEvent(label, e, jao));
                    }
                }
            });
            // Enter ends editing for the whole object, which saves every changed cell.
            textField.addActionListener(e -> jao.setEditing(false));
            textField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // Restoring the text first makes setEditing see no change, so Escape saves
                        // nothing.
                        textField.setText(value);
                        jao.setEditing(false);
                        e.consume();
                    }
                }
            });
        }

        boolean isWritable() {
            return field.saver != null;
        }

        /**
         * Shows the value of the field of ao, which may be read off the event thread.
         */
        void load(AlbumObject ao) {
            // The field is read on the calling thread; only the Swing updates are moved to the
            // event thread.
            String v = field.read(ao);
            if (SwingUtilities.isEventDispatchThread()) {
                display(v);
            } else {
                SwingUtilities.invokeLater(() -> display(v));
            }
        }

        private void display(String v) {
            value = v;
            // An empty value shows as a space so the label keeps its height.
            label.setText(v.isEmpty() ? " " : v);
            // While editing, a background load must not overwrite what the user is typing.
            if (!editing) {
                textField.setText(v);
            }
        }

        void setEditing(boolean edit) {
            // Repeated calls do nothing, and a read-only cell never leaves its label.
            if (edit == editing || (edit && !isWritable())) {
                return;
            }
            editing = edit;
            cards.show(this, edit ? "field" : "label");
            if (edit) {
                // The value is read fresh before the field is shown, so editing starts from what
                // is currently stored.
                display(field.read(jao.ao));
                textField.setText(value);
                textField.requestFocusInWindow();
                textField.selectAll();
            } else if (!textField.getText().equals(value)) {
                try {
                    field.saver.accept(jao.ao, textField.getText());
                } catch (IOException ex) {
                    // After the error dialog the cell still reloads, showing the stored value.
                    Debug.showFriendlyErrorDialog(jao, ex);
                }
                load(jao.ao);
            }
        }

        boolean isEditing() {
            return editing;
        }

        void setSelected(boolean selected, Color foreground) {
            // The label is opaque only when selected, so the highlight background is painted only
            // then.
            label.setOpaque(selected);
            label.setBackground(MileNixColor.textHighlight);
            label.setForeground(selected ? MileNixColor.textHighlightText : foreground);
            label.repaint();
        }
    }

    /**
     * The label of one field under a thumbnail, the base of the file name, title, caption and
     * keywords labels. Tab ends the editing and goes on to edit the next object.
     */
    abstract static class FieldEditor extends MileNixObject.LabelEditor {
        final FieldCell cell;
        private final Color foreground;

        FieldEditor(MileNixObject jao, Config.FieldType type, Color foreground) {
            super(jao);
            this.foreground = foreground;
            // Not copyable: labels under thumbnails get no copy popup.
            cell = new FieldCell(jao, ReadWriteField.of(type), SwingConstants.CENTER, false);
            cell.label.setForeground(foreground);
            setLayout(new BorderLayout());
            setOpaque(false);
            add(cell, BorderLayout.CENTER);
            // With traversal keys disabled, Tab reaches the key listener below instead of moving
            // focus.
            cell.textField.setFocusTraversalKeysEnabled(false);
            cell.textField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_TAB) {
                        e.consume();
                        // Shift+Tab goes to the previous object instead of the next.
                        editNext(jao, e.isShiftDown());
                    }
                }
            });
            cell.textField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // A temporary focus loss, such as to a popup, keeps editing; a permanent one
                    // ends it.
                    if (!e.isTemporary() && isEditing()) {
                        jao.setEditing(false);
                    }
                }
            });
        }

        /**
         * No wider than the thumbnail, so a long text doesn't widen the object.
         */
        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // For a preferred width of 300 and a thumbnail 160 wide, the label gets 160.
            d.width = Math.min(d.width, jao.context.getIconBounds().width);
            return d;
        }

        @Override
        void refresh() {
            cell.load(jao.ao);
        }

        @Override
        void setEditing(boolean b) {
            cell.setEditing(b);
        }

        @Override
        boolean isEditing() {
            return cell.isEditing();
        }

        @Override
        void setSelected(boolean isSelected) {
            cell.setSelected(isSelected, foreground);
        }
    }

    /**
     * Ends editing jao and goes on to edit the next (or previous) object.
     */
    static void editNext(MileNixObject jao, boolean backwards) {
        // Editing ends first, so the typed value is saved before focus moves on.
        jao.setEditing(false);
        MileNixObject next = jao.context.selectionModel.getNeighbourObject(jao,
                backwards ? ExplorerSelectionModel.Direction.PREVIOUS : ExplorerSelectionModel.Direction.NEXT);
        // Nothing happens when there is no neighbour or when the neighbour is this object itself.
        if (next != null && next != jao) {
            MileNixObject.tabCycling = true;
            next.requestFocusInWindow();
        }
    }

    private final List<FieldCell> cells = new ArrayList<>();
    /**
     * Set by the first refresh; until then the cells show nothing.
     */
    private boolean refreshed = false;

    DetailsEditor(MileNixObject jao) {
        super(jao);
        setOpaque(false);
        // With no fields chosen, Math.max still gives the grid one column.
        List<Config.FieldType> types = new ArrayList<>(jao.context.context.getFieldTypes());
        setLayout(new GridLayout(1, Math.max(1, types.size()), 8, 0));
        setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        for (Config.FieldType type : types) {
            FieldCell cell = new FieldCell(jao, ReadWriteField.of(type), SwingConstants.LEADING, true);
            cell.label.setForeground(MileNixColor.textText);
            cell.textField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    Component to = e.getOppositeComponent();
                    // Focus moving to another cell of the same object keeps editing. It ends when
                    // focus leaves the object, or leaves the window, where the opposite component
                    // is null.
                    if (!e.isTemporary() && isEditing() && (to == null || !SwingUtilities.isDescendingFrom(to, DetailsEditor.this))) {
                        jao.setEditing(false);
                    }
                }
            });
            cells.add(cell);
            add(cell);
        }
    }

    /**
     * True once the fields have been read.
     */
    boolean isRefreshed() {
        return refreshed;
    }

    @Override
    void refresh() {
        for (FieldCell cell : cells) {
            cell.load(jao.ao);
        }
        refreshed = true;
    }

    @Override
    void setEditing(boolean b) {
        for (FieldCell cell : cells) {
            // Read-only cells ignore the request, so only writable ones turn into text fields.
            cell.setEditing(b);
        }
        if (b) {
            // Focus goes to the first cell that entered editing; if no field is writable, nothing
            // gets focus.
            cells.stream().filter(FieldCell::isEditing).findFirst().ifPresent(c -> c.textField.requestFocusInWindow());
        }
    }

    @Override
    boolean isEditing() {
        // True while any one cell is editing.
        return cells.stream().anyMatch(FieldCell::isEditing);
    }

    @Override
    void setSelected(boolean isSelected) {
        for (FieldCell cell : cells) {
            // Every cell uses the same text colour when not selected.
            cell.setSelected(isSelected, MileNixColor.textText);
        }
    }
}
