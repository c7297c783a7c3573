package se.dradedex.milenix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;

/**
 * What plug-ins get from the program: a plug-in adds its import actions to the list, and the
 * explorer's import menu shows them.
 */
public class PluginContext {

    private final List<Action> importActions = new CopyOnWriteArrayList<>();

    /**
     * The import actions; plug-ins add theirs to this list.
     */
    public List<Action> getImportActions() {
        return importActions;
    }
}
