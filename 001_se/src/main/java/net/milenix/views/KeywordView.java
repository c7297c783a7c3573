package net.milenix.views;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.Transformer;

/**
 * A folder per keyword, holding the objects that have it; an object with several keywords is in
 * each of their folders. Keywords differing only in case share a folder.
 */
public class KeywordView extends View {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return Msg.get("view.keywordFolderName");
    }

    @Override
    public Transformer getTransformer() {
        return (source, target) -> {
            TreeMap<String, List<AlbumObject>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (AlbumObject ao : objectsOf(source)) {
                Set<String> keywords = ao.getKeywordSet();
                if (keywords != null) {
                    for (String k : keywords) {
                        if (!k.isBlank()) {
                            add(groups, k.trim(), ao);
                        }
                    }
                }
            }
            fill(target, groups);
        };
    }
}
