package net.milenix.views;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.Transformer;

/**
 * Groups the objects by the first letter of their title, or of their name when they have no
 * title. Names starting with something else than a letter go under "#".
 */
public class AlphabeticalView extends View {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return Msg.get("view.alphabeticalFolderName");
    }

    @Override
    public Transformer getTransformer() {
        return (source, target) -> {
            TreeMap<String, List<AlbumObject>> groups = new TreeMap<>();
            for (AlbumObject ao : objectsOf(source)) {
                String title = ao.getTitle();
                String s = (title != null && !title.isBlank() ? title : ao.getName()).trim();
                int c = s.isEmpty() ? '#' : s.codePointAt(0);
                add(groups, Character.isLetter(c) ? new String(Character.toChars(c)).toUpperCase(Locale.getDefault()) : "#", ao);
            }
            fill(target, groups);
        };
    }
}
