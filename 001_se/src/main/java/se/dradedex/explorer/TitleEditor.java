package se.dradedex.explorer;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;

/**
 * The title under a thumbnail, editable in place.
 */
class TitleEditor extends DetailsEditor.FieldEditor {

    TitleEditor(MileNixObject jao) {
        super(jao, Config.FieldType.title, MileNixColor.getColorFor(Config.LabelType.title));
    }
}
