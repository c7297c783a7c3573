package se.dradedex.explorer;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;

/**
 * The file name under a thumbnail; editing it renames the object.
 */
class FileNameEditor extends DetailsEditor.FieldEditor {

    FileNameEditor(MileNixObject jao) {
        super(jao, Config.FieldType.fileName, MileNixColor.getColorFor(Config.LabelType.fileName));
    }
}
