package se.dradedex.milenix;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The borders of the main window: of the image of an object in the explorer, selected or not,
 * and of the status bar. The image borders are equally thick, so selecting an object does not
 * move its image.
 */
public class MileNixBorders {

    private MileNixBorders() {
    }

    public static Border createImageBorder() {
        return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
                BorderFactory.createLineBorder(MileNixColor.imageBorder));
    }

    public static Border createSelectedImageBorder() {
        return BorderFactory.createLineBorder(MileNixColor.textHighlight, 3);
    }

    public static Border createStatusbarBorder() {
        return BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border),
                BorderFactory.createEmptyBorder(2, 6, 2, 6));
    }
}
