package se.dradedex.component;

import java.awt.Insets;

/**
 * A {@link RiverLayout} without the margin around the content: only the container's insets (its
 * border) separate the components from the edge. Suits panels nested in other panels and bars.
 */
public class RiverLayout2 extends RiverLayout {

    public RiverLayout2() {
        super();
    }

    public RiverLayout2(int hgap, int vgap) {
        super(hgap, vgap);
    }

    @Override
    protected Insets getMargin() {
        return new Insets(0, 0, 0, 0);
    }
}
