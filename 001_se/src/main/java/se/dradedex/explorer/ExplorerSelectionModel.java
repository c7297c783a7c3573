/*
 * Tracks which thumbnail components in an objects panel are selected, which one should get
 * keyboard focus, and where a keyboard move should land. Bulk changes go through select, which
 * applies a predicate to each visible component, recounts the selection and sends one change
 * notification. Per-object changes reported through objectSelected shift the count by one and
 * notify each time. The count is rebuilt from scratch when the panel reports a structure change.
 * Listeners live in a list that is replaced rather than edited, so a notification can walk the
 * list it read.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import se.dradedex.explorer.event.SelectionListener;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.milenix.AlbumObject;

/**
 * Manage album objects selections
 */
public class ExplorerSelectionModel implements StructureListener {

    /**
     * The scanning methods cast every component of this panel to MileNixObject, so it must hold
     * only such components.
     */
    private MileNixObjectsPanel objectsPanel;

    public enum Direction {

        NORTH, SOUTH, WEST, EAST, PREVIOUS, NEXT, PAGE_UP, PAGE_DOWN
    }
    // used when shift-clicking to select continuous ranges
    public int lastClickedIndex = 0;
    // to allow deselection after click on selected object
    public boolean wasAlreadySelected = false;
    // to keep track of which object to give focus to next if explorer has no focus
    private SoftReference<MileNixObject> focusedObject;
    /**
     * Cached count read by getSelectionCount; select and structureChanged overwrite it,
     * objectSelected shifts it by one.
     */
    private int selectionCount = 0;

    // copied on write so that notification can iterate safely
    private transient ArrayList<SelectionListener> selectionListeners;

    /**
     * Does not register for structure events, so with this constructor only select and
     * objectSelected keep the count.
     */
    public ExplorerSelectionModel(MileNixObjectsPanel panel) {
        objectsPanel = panel;
    }

    /**
     * Registers as a structure listener so that the selection count is recomputed whenever the
     * panel's contents change.
     */
    public ExplorerSelectionModel(JExplorerPanel panel) {
        this.objectsPanel = panel;
        panel.addStructureListener(this);
    }

    /**
     * Identity search over the panel's components; returns -1 when the component is not a child.
     */
    int indexOf(Component comp) {
        Component comps[] = objectsPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == comp) {
                return i;
            }
        }
        return -1;
    }

    /**
     * While the listener list is null, any fireSelectionChange reached from the loop notifies
     * nobody; the saved list is restored and a single notification is sent once the count is set.
     */
    public void select(BiPredicate<MileNixObject, Integer> pred) {
        ArrayList<SelectionListener> tmpListeners = selectionListeners;
        selectionListeners = null;
        Component comps[] = objectsPanel.getComponents();
        int selCount = 0;
        for (int i = 0; i < comps.length; i++) {
            MileNixObject jao = (MileNixObject)comps[i];
            // Hidden components are skipped, so they keep their previous selection state and are
            // not counted.
            if (jao.isVisible()) {
                boolean doSelect = pred.test(jao, i);
                jao.setSelected(doSelect);
                if (doSelect) {
                    selCount++;
                }
            }
        }

        selectionListeners = tmpListeners;
        // Overwrites any per-object increments made while the loop ran, so the count matches
        // exactly the objects this call selected.
        selectionCount = selCount;
        fireSelectionChange();
    }

    void selectAll() {
        select((jao, i) -> true);
    }

    public void deselectAll() {
        select((jao, i) -> false);
    }

    public void selectExcluded() {
        select((jao, i) -> !jao.ao.isIncluded());
    }

    public void invertSelection() {
        // The predicate reads each object's state before setSelected changes it, so every visible
        // object flips exactly once.
        select((jao, i) -> !jao.isSelected());
    }

    public void selectSingle(MileNixObject jao) {
        select((co, i) -> co == jao);

        lastClickedIndex = indexOf(jao);
        focusedObject = new SoftReference<>(jao);
    }

    public void selectMatching(Collection<AlbumObject> list) {
        select((co, i) -> list.contains(co.ao));
    }

    /**
     * Bounds are inclusive and may come in either order: selectRange(7, 3) selects visible indices
     * 3 to 7 and leaves lastClickedIndex at 7, the anchor for the next shift-click.
     */
    public void selectRange(int startIndex, int endIndex) {
        int start = Math.min(startIndex, endIndex);
        int end = Math.max(startIndex, endIndex);
        select((co, i) -> i >= start && i <= end);
        lastClickedIndex = startIndex;
    }

    public int getSelectionCount() {
        return selectionCount;
    }

    /**
     * Notifies on every single change, unlike select, which batches its changes into one
     * notification.
     */
    void objectSelected(MileNixObject jao, boolean selected) {
        if (selected) {
            selectionCount++;
        } else {
            selectionCount--;
        }
        fireSelectionChange();
    }

    public List<MileNixObject> getSelectedObjects() {
        return objectsPanel.objects().
            filter(jao -> jao.isSelected()).
            collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns null both when nothing is selected and as soon as a second selected object is found;
     * there is no visibility check, so hidden objects count here.
     */
    public MileNixObject getSingleSelected() {
        MileNixObject selected = null;
        Component comps[] = objectsPanel.getComponents();
        for (Component comp : comps) {
            MileNixObject jao = (MileNixObject)comp;
            if (jao.isSelected()) {
                if (selected != null) {
                    return null;
                }
                selected = jao;
            }
        }
        return selected;
    }

    public MileNixObject getFocusedObject() {
        // The soft reference can be cleared by the garbage collector, in which case null comes
        // back as if no object had focus.
        return focusedObject != null ? focusedObject.get() : null;
    }

    public void setFocusedObject(MileNixObject jao) {
        focusedObject = new SoftReference<>(jao);
        if (!jao.isFocusOwner()) {
            jao.requestFocusInWindow();
        }
    }

    public int indexOf(MileNixObject jao) {
        Component comps[] = objectsPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == jao) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks back from the object to the first component whose top is higher, the nearest previous
     * row; in the first row the object's own y is returned, so a NORTH move stays in its row.
     */
    private int getPreviousRowY(MileNixObject jao) {
        for (int i = indexOf(jao); i >= 0 && i != -1; i--) {
            int y = objectsPanel.getComponent(i).getY();
            if (y < jao.getY()) {
                return y;
            }
        }
        return jao.getY();
    }

    /**
     * Mirror of getPreviousRowY: the first later component whose top is lower gives the next row,
     * and in the last row the object's own y is returned.
     */
    private int getNextRowY(MileNixObject jao) {
        for (int i = indexOf(jao); i < objectsPanel.getComponentCount() && i != -1; i++) {
            int y = objectsPanel.getComponent(i).getY();
            if (y > jao.getY()) {
                return y;
            }
        }
        return jao.getY();
    }

    /**
     * Arrow directions build a probe point at a neighbour's centre and let getNearestObject pick
     * the object there; ordering and paging directions index the component list directly and
     * return early.
     */
    public MileNixObject getNeighbourObject(MileNixObject jao, Direction direction) {
        Point p = jao.getLocation();
        Dimension dim = jao.getSize();
            
        switch (direction) {
            case WEST:
                // Moves the probe left by half a cell plus the layout's horizontal gap, into the
                // cell to the west.
                p.x -= dim.width / 2 + objectsPanel.explorerThumbsLayout.getHgap();
                break;
                
            case EAST:
                // Width plus half the width plus the gap puts the probe past this object's right
                // edge, inside the cell to the east.
                p.x += jao.getWidth() + dim.width / 2 + objectsPanel.explorerThumbsLayout.getHgap();
                break;

            case NEXT:
            {        
                int index = objectsPanel.indexOf(jao);
                // At either end of the list the object itself is returned, so the move stops there
                // instead of wrapping.
                return index < objectsPanel.getComponentCount() - 1 ? 
                    (MileNixObject)objectsPanel.getComponent(index + 1) :
                    jao;
            }

            case PREVIOUS:
            {
                int index = objectsPanel.indexOf(jao);
                return index > 0 ? 
                    (MileNixObject)objectsPanel.getComponent(index - 1) : 
                    jao;
            }
            case PAGE_UP:
            {
                List<MileNixObject> visible = objectsPanel.getVisibleObjects();
                MileNixObject newJao = visible.get(0);
                // The first press goes to the top visible object; if it is already there, it jumps
                // back by one screenful, clamped at 0: at index 25 with 10 objects visible it
                // lands on index 15.
                return newJao != jao ? newJao :
                    (MileNixObject)objectsPanel.getComponent(Math.max(0, objectsPanel.indexOf(jao) - visible.size()));
            }

            case PAGE_DOWN:
            {
                List<MileNixObject> visible = objectsPanel.getVisibleObjects();
                MileNixObject newJao = visible.get(visible.size() - 1);
                // Goes to the last visible object, or from there forward by the visible count,
                // clamped to the last index.
                return newJao != jao ? newJao :
                    (MileNixObject)objectsPanel.getComponent(Math.min(objectsPanel.getComponentCount() - 1, objectsPanel.indexOf(jao) + visible.size()));
            }

            case NORTH:
                // Adding half the height moves the probe from the row's top edge to its middle.
                p.y = getPreviousRowY(jao) + (dim.height / 2);
                break;
            case SOUTH:
                p.y = getNextRowY(jao) + (dim.height / 2);
                break;
        }
        return objectsPanel.getNearestObject(p);

    }

    /**
     * Removes a selection listener.
     *
     * @param l The listener to remove
     */
    public synchronized void removeSelectionListener(SelectionListener l) {
        // Builds a new list instead of removing in place, so a notification already iterating the
        // old list is undisturbed; removing an absent listener changes nothing.
        if (selectionListeners != null && selectionListeners.contains(l)) {
            @SuppressWarnings("unchecked")
            ArrayList<SelectionListener> newList = new ArrayList<>(selectionListeners);
            newList.remove(l);
            selectionListeners = newList;
        }
    }

    /**
     * Adds a selection listener.
     *
     * @param l The listener to add
     */
    public synchronized void addSelectionListener(SelectionListener l) {
        @SuppressWarnings("unchecked")
        ArrayList<SelectionListener> newList = 
            selectionListeners == null ? new ArrayList<>(2) : 
            new ArrayList<>(selectionListeners);
        // A duplicate is ignored, and the field keeps its old list.
        if (!newList.contains(l)) {
            newList.add(l);
            selectionListeners = newList;
        }
    }


    /**
     * Notify all listeners that have registered interest for notification on this event type.
     *
     */
    @SuppressWarnings("unchecked")
    protected void fireSelectionChange() {
        // Iterates whichever list the field held when the loop began; select leaves the field null
        // while it is bulk-changing.
        if (selectionListeners != null) {
            for (SelectionListener listener : selectionListeners) {
                listener.selectionChange(this);
            }
        }
    }

    @Override
    public void structureChanged(StructureEvent e) {
        // Recounts from the panel's current objects, since added or removed components make the
        // running count stale.
        selectionCount = (int)objectsPanel.objects().
            filter(jao -> jao.isSelected()).
            count();
        fireSelectionChange();
    }
}
