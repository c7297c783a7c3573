package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.milenix.undo.EditGroup;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * A panel of MileNixObjects, the thumbnails of the album objects of a folder. It lays the objects
 * out in rows, keeps their selection and lets the keyboard and mouse select them.
 */
public class MileNixObjectsPanel extends JPanel {

    /**
     * Work done on one object, which may fail with an IOException.
     */
    public interface ObjectWork {
        void apply(MileNixObject jao) throws IOException;
    }

    final MileNixExplorer context;
    public final ExplorerSelectionModel selectionModel;
    final ThumbsLayout explorerThumbsLayout = new ThumbsLayout();
    /** The object nearest to the last click or drag location, where new objects go */
    MileNixObject closestObject;
    private double iconScale = 1.0;
    private final MouseAdapter selectingAdapter = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            handleSelection(e);
        }
    };

    public MileNixObjectsPanel(MileNixExplorer context) {
        this.context = context;
        selectionModel = this instanceof JExplorerPanel
                ? new ExplorerSelectionModel((JExplorerPanel) this) : new ExplorerSelectionModel(this);
        setLayout(explorerThumbsLayout);
    }

    /**
     * The adapter that a press on an object goes through; keyboard navigation presses the target
     * object through it, so that keys select like clicks do.
     */
    protected MouseAdapter getMouseOnComponentAdapter() {
        return selectingAdapter;
    }

    public Config.LabelType getLabelType() {
        return Config.getConfig().getLabelType();
    }

    /**
     * The box the thumbnail images are fitted into: the normal thumbnail size times the zoom, half
     * of that in the details (list) view.
     */
    public Dimension getIconBounds() {
        Dimension base = Config.ThumbnailQuality.NORMAL.getBounds();
        double scale = getLabelType() == Config.LabelType.details ? iconScale / 2 : iconScale;
        return new Dimension((int) Math.round(base.width * scale), (int) Math.round(base.height * scale));
    }

    public void setIconScale(double scale) {
        iconScale = scale;
        for (Component c : getComponents()) {
            ((MileNixObject) c).image.invalidate();
        }
        revalidate();
        repaint();
    }

    public Stream<MileNixObject> objects() {
        return Arrays.stream(getComponents()).map(c -> (MileNixObject) c);
    }

    public int indexOf(MileNixObject jao) {
        return jao != null && jao.getParent() == this ? getComponentZOrder(jao) : -1;
    }

    public MileNixObject getMileNixObject(AlbumObject ao) {
        if (ao == null) {
            return null;
        }
        return objects().filter(jao -> jao.ao == ao).findFirst()
                .orElseGet(() -> objects().filter(jao -> ao.equals(jao.ao)).findFirst().orElse(null));
    }

    /**
     * The visible objects that lie within the shown part of the panel, in component order.
     */
    public List<MileNixObject> getVisibleObjects() {
        Rectangle vr = getVisibleRect();
        return objects().filter(jao -> jao.isVisible() && vr.intersects(jao.getBounds()))
                .collect(Collectors.toList());
    }

    /**
     * The visible object closest to p (distance zero inside an object), or null if none is shown.
     */
    public MileNixObject getNearestObject(Point p) {
        MileNixObject nearest = null;
        long best = Long.MAX_VALUE;
        for (Component c : getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Rectangle r = c.getBounds();
            long dx = Math.max(0, Math.max(r.x - p.x, p.x - (r.x + r.width)));
            long dy = Math.max(0, Math.max(r.y - p.y, p.y - (r.y + r.height)));
            long d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                nearest = (MileNixObject) c;
            }
        }
        return nearest;
    }

    public List<AlbumObject> listSelectedAlbumObjects() {
        return objects().filter(MileNixObject::isSelected).map(jao -> jao.ao)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public AlbumObject[] getSelectedAlbumObjects() {
        return listSelectedAlbumObjects().toArray(new AlbumObject[0]);
    }

    /**
     * Does the work on every selected object as one undoable edit named editName. The first
     * failure stops the work and is shown to the user.
     */
    public void forSelected(String editName, ObjectWork work) {
        try (EditGroup editGroup = new EditGroup(editName)) {
            for (MileNixObject jao : selectionModel.getSelectedObjects()) {
                work.apply(jao);
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }

    public void setRating(int rating) {
        forSelected(Msg.get("edit.rating"), jao -> jao.ao.setRating(rating));
    }

    public void setFlag(Flag flag) {
        forSelected(Msg.get("edit.flag"), jao -> jao.ao.setFlag(flag));
    }

    /**
     * Selection on a mouse press on an object: shift extends the selection from the last clicked
     * object, the menu shortcut key leaves toggling to the release, and a plain press on an
     * unselected object selects it alone. A press on a selected object keeps the selection, so
     * that a group can be dragged; wasAlreadySelected tells the release about it.
     */
    public void handleSelection(MouseEvent e) {
        MileNixObject jao = (MileNixObject) e.getComponent();
        selectionModel.wasAlreadySelected = jao.isSelected();
        int index = indexOf(jao);
        if (e.isShiftDown()) {
            selectionModel.selectRange(selectionModel.lastClickedIndex, index);
        } else if (MileNixExplorer.isPortableControlDown(e)) {
            selectionModel.lastClickedIndex = index;
        } else if (!jao.isSelected()) {
            selectionModel.selectSingle(jao);
        }
        selectionModel.setFocusedObject(jao);
    }

    /**
     * Binds the arrow and page keys to moving between objects, taking them from the scroll pane,
     * which would otherwise scroll with them. Shift extends the selection, the menu shortcut key
     * only moves the focus.
     */
    public void configureKeys(JScrollPane scrollPane) {
        InputMap spMap = scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap map = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        int[] keys = { KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN,
            KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN };
        ExplorerSelectionModel.Direction[] dirs = { ExplorerSelectionModel.Direction.WEST,
            ExplorerSelectionModel.Direction.EAST, ExplorerSelectionModel.Direction.NORTH,
            ExplorerSelectionModel.Direction.SOUTH, ExplorerSelectionModel.Direction.PAGE_UP,
            ExplorerSelectionModel.Direction.PAGE_DOWN };
        int menuMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        for (int i = 0; i < keys.length; i++) {
            ExplorerSelectionModel.Direction dir = dirs[i];
            for (int mask : new int[] { 0, InputEvent.SHIFT_DOWN_MASK, menuMask }) {
                KeyStroke ks = KeyStroke.getKeyStroke(keys[i], mask);
                spMap.put(ks, "none");
                String name = "move" + dir + mask;
                map.put(ks, name);
                getActionMap().put(name, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        moveFocus(dir, mask);
                    }
                });
            }
        }
    }

    private void moveFocus(ExplorerSelectionModel.Direction dir, int mask) {
        MileNixObject from = selectionModel.getFocusedObject();
        if (from == null || from.getParent() != this || !from.isVisible()) {
            from = objects().filter(Component::isVisible).findFirst().orElse(null);
            if (from == null) {
                return;
            }
        } else {
            from = selectionModel.getNeighbourObject(from, dir);
        }
        if (from == null) {
            return;
        }
        MouseEvent press = new MouseEvent(from, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                mask, 0, 0, 1, false);
        if ((mask & InputEvent.SHIFT_DOWN_MASK) == 0 && !MileNixExplorer.isPortableControlDown(press)) {
            // A plain key selects the target alone, also when it is among the selected ones
            selectionModel.selectSingle(from);
        }
        getMouseOnComponentAdapter().mousePressed(press);
        selectionModel.setFocusedObject(from);
        scrollRectToVisible(from.getBounds());
    }

    /**
     * Lays the objects out left to right in rows that wrap at the width of the panel, each row as
     * high as its highest object. In the details view every object takes a row of its own. Hidden
     * objects take no room.
     */
    static class ThumbsLayout implements LayoutManager {
        int hgap = 10;
        int vgap = 10;

        public int getHgap() {
            return hgap;
        }

        public void setHgap(int hgap) {
            this.hgap = hgap;
        }

        public void setVgap(int vgap) {
            this.vgap = vgap;
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return layout(parent, false);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return layout(parent, false);
        }

        @Override
        public void layoutContainer(Container parent) {
            layout(parent, true);
        }

        private Dimension layout(Container parent, boolean place) {
            synchronized (parent.getTreeLock()) {
                Insets in = parent.getInsets();
                int width = parent.getWidth();
                if (width == 0 && parent.getParent() != null) {
                    width = parent.getParent().getWidth();
                }
                int right = width - in.right;
                boolean details = parent instanceof MileNixObjectsPanel
                        && ((MileNixObjectsPanel) parent).getLabelType() == Config.LabelType.details;
                int x = in.left, y = in.top, rowHeight = 0;
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) {
                        continue;
                    }
                    Dimension d = c.getPreferredSize();
                    if (details) {
                        d.width = Math.max(0, right - in.left);
                    }
                    if (x > in.left && x + d.width > right) {
                        x = in.left;
                        y += rowHeight + vgap;
                        rowHeight = 0;
                    }
                    if (place) {
                        c.setBounds(x, y, d.width, d.height);
                    }
                    x += d.width + hgap;
                    rowHeight = Math.max(rowHeight, d.height);
                }
                return new Dimension(width, y + rowHeight + in.bottom);
            }
        }
    }
}
