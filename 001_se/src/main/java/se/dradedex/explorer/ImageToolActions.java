package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.swing.AbstractAction;
import javax.swing.Action;

import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.undo.UndoHandler;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * The image editing actions of the edit view: undo and redo (of applied filters, else of the
 * program's other changes, such as a rotation, through its UndoHandler), the tools (filters
 * working on the full-size image, such as cropping) and the effects (filters working on the
 * scaled image). The filters are those installed as services of MileNixImageFilter.
 */
public class ImageToolActions {

    private final JEditPanel editPanel;

    public final Action undoAction = new AbstractAction(Msg.get("edit.undo"), Icons.get("undo")) {
        {
            putValue(ACCELERATOR_KEY, UndoHandler.getInstance().getUndoAction().getValue(ACCELERATOR_KEY));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FilterManager fm = editPanel.filterManager;
            if (fm.getFilterList() != null && fm.isUndoPossible()) {
                editPanel.setImage(fm.undo());
                editPanel.saveFilters();
            } else {
                inProgram(UndoHandler.getInstance().getUndoAction(), e);
            }
        }
    };

    public final Action redoAction = new AbstractAction(Msg.get("edit.redo"), Icons.get("redo")) {
        {
            putValue(ACCELERATOR_KEY, UndoHandler.getInstance().getRedoAction().getValue(ACCELERATOR_KEY));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FilterManager fm = editPanel.filterManager;
            if (fm.getFilterList() != null && fm.isRedoPossible()) {
                editPanel.setImage(fm.redo());
                editPanel.saveFilters();
            } else {
                inProgram(UndoHandler.getInstance().getRedoAction(), e);
            }
        }
    };

    /**
     * Undoes or redoes, by the program's action, a change that is not a filter, such as a rotation,
     * and shows the image anew as the rotate actions do.
     */
    private void inProgram(Action action, ActionEvent e) {
        if (action.isEnabled()) {
            action.actionPerformed(e);
            editPanel.context.imageCache.clear();
            try {
                editPanel.updateImage(false);
            } catch (IOException ex) {
                Debug.showErrorDialog(editPanel, ex);
            }
        }
    }

    /** Actions starting the tools */
    public final Action[] toolActions;
    /** Actions starting the effects */
    public final Action[] effectActions;

    public ImageToolActions(JEditPanel editPanel) {
        this.editPanel = editPanel;
        List<Action> tools = new ArrayList<>();
        List<Action> effects = new ArrayList<>();
        for (MileNixImageFilter filter : availableFilters()) {
            Action a = new AbstractAction(filter.getProperties().getShortName()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        editPanel.useFilter(newInstance(filter));
                    } catch (IOException | ReflectiveOperationException ex) {
                        Debug.showErrorDialog(editPanel, ex);
                    }
                }
            };
            a.putValue(Action.SHORT_DESCRIPTION, filter.getProperties().getName());
            (filter.isPrescale() ? tools : effects).add(a);
        }
        toolActions = tools.toArray(new Action[0]);
        effectActions = effects.toArray(new Action[0]);
    }

    /**
     * One instance of every image filter installed as a service.
     */
    static List<MileNixImageFilter> availableFilters() {
        List<MileNixImageFilter> filters = new ArrayList<>();
        try {
            for (MileNixImageFilter f : ServiceLoader.load(MileNixImageFilter.class)) {
                filters.add(f);
            }
        } catch (ServiceConfigurationError err) {
            err.printStackTrace(System.err);
        }
        return filters;
    }

    /**
     * A fresh filter of the same kind, with default settings, to be applied.
     */
    static MileNixImageFilter newInstance(MileNixImageFilter filter) throws ReflectiveOperationException {
        return filter.getClass().getDeclaredConstructor().newInstance();
    }

    /**
     * Enables the tools and effects, e.g. only while an image is edited.
     */
    public void setEnabled(boolean enabled) {
        for (Action a : toolActions) {
            a.setEnabled(enabled);
        }
        for (Action a : effectActions) {
            a.setEnabled(enabled);
        }
        setUndoRedoEnabled(enabled);
    }

    public void setUndoRedoEnabled(boolean enabled) {
        undoAction.setEnabled(enabled);
        redoAction.setEnabled(enabled);
    }
}
