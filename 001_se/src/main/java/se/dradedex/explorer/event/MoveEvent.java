package se.dradedex.explorer.event;

import java.util.List;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.Msg;

/**
 * Tells that objects were moved to another position within the same folder.
 */
public class MoveEvent extends StructureEvent {

    public MoveEvent(Object source, List<MileNixObject> objects) {
        super(source, objects, Msg.get("edit.move"));
    }
}
