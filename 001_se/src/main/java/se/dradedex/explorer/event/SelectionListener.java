package se.dradedex.explorer.event;

import java.util.EventListener;

import se.dradedex.explorer.ExplorerSelectionModel;

/**
 * Listens for changes of the selection of an explorer panel.
 */
public interface SelectionListener extends EventListener {

    void selectionChange(ExplorerSelectionModel model);
}
