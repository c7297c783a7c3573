package se.dradedex.milenix;

import javax.swing.Icon;

/**
 * A coloured flag that the user can put on album objects. The constants are in the order of the
 * flag menu.
 */
public enum Flag {
    NoFlag, Red, Orange, Yellow, Green, Blue, Purple;

    /**
     * The icon shown for an object with this flag, and in the flag menu.
     */
    public Icon getSelectedIcon() {
        return Icons.small(this == NoFlag ? "flag-none" : "flag-" + name().toLowerCase());
    }

    @Override
    public String toString() {
        return Msg.get("flag." + name());
    }
}
