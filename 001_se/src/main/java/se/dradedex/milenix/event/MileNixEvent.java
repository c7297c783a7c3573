package se.dradedex.milenix.event;

import java.util.EventObject;

/**
 * An event sent between the windows of the program, such as a changed skin or style, or the start
 * and end of making an album.
 */
public class MileNixEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public MileNixEvent(Object source) {
        super(source);
    }
}
