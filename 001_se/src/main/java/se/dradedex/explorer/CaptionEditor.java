package se.dradedex.explorer;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;

/**
 * The caption (comment) under a thumbnail, editable in place.
 */
class CaptionEditor extends DetailsEditor.FieldEditor {

    CaptionEditor(MileNixObject jao) {
        super(jao, Config.FieldType.caption, MileNixColor.getColorFor(Config.LabelType.caption));
    }
}
