package se.dradedex.explorer;

import java.awt.Color;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;

/**
 * The keywords under a thumbnail, editable in place.
 */
class KeywordsEditor extends DetailsEditor.FieldEditor {

    /** The color keywords are shown in */
    static final Color keywordsColor = MileNixColor.getColorFor(Config.LabelType.keywords);

    KeywordsEditor(MileNixObject jao) {
        super(jao, Config.FieldType.keywords, keywordsColor);
    }
}
