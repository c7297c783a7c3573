package se.dradedex.component.tags;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

import se.dradedex.dnd.FlavorTransferable;

/**
 * Tags (keywords) being dragged: a collection of strings in the tags flavor, or the tags joined by
 * commas as plain text.
 */
public class TagsTransferable extends FlavorTransferable {

    public static final DataFlavor tagsFlavor = new DataFlavor(Collection.class, "Tags");

    private final Collection<String> tags;

    public TagsTransferable(Collection<String> tags) {
        this.tags = new ArrayList<>(tags);
        add(tagsFlavor, () -> new ArrayList<>(this.tags));
        add(DataFlavor.stringFlavor, () -> String.join(", ", this.tags));
    }
}
