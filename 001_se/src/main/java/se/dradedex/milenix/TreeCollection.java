package se.dradedex.milenix;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;

/**
 * Album objects and everything below them, walked depth first, each folder before its content.
 * Excluded and hidden objects are left out with their content, unless the include options say
 * otherwise. A filter prunes the tree the same way: an object it turns down is neither given nor
 * walked into. The tree is read lazily, as it is iterated.
 */
public class TreeCollection extends AbstractCollection<AlbumObject> {

    private final List<AlbumObject> roots;
    private final Set<IncludeOption> options;
    private final Predicate<AlbumObject> filter;
    private boolean ordered = true;

    /**
     * The given folder (or object) and everything below it.
     */
    public TreeCollection(AlbumObject folder, EnumSet<IncludeOption> options) {
        this(List.of(folder), options, ao -> true);
    }

    /**
     * The given objects and everything below them.
     */
    public TreeCollection(List<AlbumObject> objects, EnumSet<IncludeOption> options) {
        this(objects, options, ao -> true);
    }

    private TreeCollection(List<AlbumObject> roots, Set<IncludeOption> options, Predicate<AlbumObject> filter) {
        this.roots = roots;
        this.options = options;
        this.filter = filter;
    }

    /**
     * The whole tree of a folder, the folder included, with excluded and hidden objects.
     */
    public static TreeCollection of(AlbumObject folder) {
        return new TreeCollection(folder, EnumSet.allOf(IncludeOption.class));
    }

    /**
     * This tree, pruned of the objects the predicate turns down.
     */
    public TreeCollection filter(Predicate<AlbumObject> predicate) {
        TreeCollection tc = new TreeCollection(roots, options, filter.and(predicate));
        tc.ordered = ordered;
        return tc;
    }

    /**
     * Sets whether the children of each folder are walked in the folder's order. Unordered is
     * faster when the order does not matter.
     *
     * @return this collection
     */
    public TreeCollection ordered(boolean ordered) {
        this.ordered = ordered;
        return this;
    }

    private boolean accepts(AlbumObject ao) {
        if (!ao.isIncluded() && !options.contains(ao.isFolder() ? IncludeOption.EXCLUDED_FOLDERS : IncludeOption.EXCLUDED_FILES)) {
            return false;
        }
        return (options.contains(IncludeOption.HIDDEN) || !ao.isHidden()) && filter.test(ao);
    }

    @Override
    public Iterator<AlbumObject> iterator() {
        Deque<Iterator<AlbumObject>> stack = new ArrayDeque<>();
        stack.push(new ArrayList<>(roots).iterator());
        return new Iterator<AlbumObject>() {
            private AlbumObject next = advance();

            private AlbumObject advance() {
                while (!stack.isEmpty()) {
                    Iterator<AlbumObject> it = stack.peek();
                    if (!it.hasNext()) {
                        stack.pop();
                        continue;
                    }
                    AlbumObject ao = it.next();
                    if (accepts(ao)) {
                        if (ao.isFolder()) {
                            // A copy, so the folders can be changed while the tree is walked
                            stack.push(new ArrayList<>(ao.getChildren(ordered)).iterator());
                        }
                        return ao;
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public AlbumObject next() {
                if (next == null) {
                    throw new NoSuchElementException();
                }
                AlbumObject ao = next;
                next = advance();
                return ao;
            }
        };
    }

    @Override
    public Spliterator<AlbumObject> spliterator() {
        return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED | Spliterator.NONNULL);
    }

    @Override
    public int size() {
        int n = 0;
        for (Iterator<AlbumObject> it = iterator(); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
