package se.dradedex.explorer.event;

import java.util.EventListener;

/**
 * Listens for structure changes of an explorer panel.
 */
public interface StructureListener extends EventListener {

    void structureChanged(StructureEvent e);
}
