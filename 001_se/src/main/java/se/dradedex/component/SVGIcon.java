package se.dradedex.component;

import javax.swing.Icon;

/**
 * An icon drawn from SVG, whose colours can follow a dark look and feel or be inverted.
 */
public interface SVGIcon extends Icon {

    boolean isAdaptColors();

    /**
     * If true (the default), dark greys and whites are swapped when the look and feel is dark.
     */
    void setAdaptColors(boolean adaptColors);

    boolean isInvertColors();

    /**
     * If true, the dark colour swap is made whatever the look and feel.
     */
    void setInvertColors(boolean invertColors);

    /**
     * A copy with the same settings, so they can be changed without touching a shared icon.
     */
    SVGIcon cloneMe();
}
