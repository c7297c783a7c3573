package se.dradedex.explorer.event;

import java.util.EventObject;
import java.util.List;

import se.dradedex.explorer.MileNixObject;

/**
 * Tells that objects of an explorer panel were added, removed or rearranged, so that the album
 * model can be brought in line with the order of the panel.
 */
public class StructureEvent extends EventObject {

    private final List<MileNixObject> objects;
    private final String message;

    /**
     * @param source the panel or action that changed the structure
     * @param objects the objects concerned, or null when not known
     * @param message a text describing the change (used for undo), or null
     */
    public StructureEvent(Object source, List<MileNixObject> objects, String message) {
        super(source);
        this.objects = objects;
        this.message = message;
    }

    public List<MileNixObject> getObjects() {
        return objects;
    }

    public String getMessage() {
        return message;
    }
}
