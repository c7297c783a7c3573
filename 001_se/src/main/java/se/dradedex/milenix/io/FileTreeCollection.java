/*
 * Walks a directory tree depth-first, each folder before its contents, using a stack of per-folder
 * iterators. next() pushes the listing of each folder it returns, and hasNext() pops listings that
 * are used up. A folder is listed only when the walk reaches it, so a stream can stop before the
 * rest of the tree is read.
 */
package se.dradedex.milenix.io;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * The files and folders below a directory, at any depth, walked lazily so that a stream over it
 * can stop early.
 */
public class FileTreeCollection extends AbstractCollection<File> {

    private final File dir;

    public FileTreeCollection(File dir) {
        this.dir = dir;
    }

    @Override
    public Iterator<File> iterator() {
        Deque<Iterator<File>> stack = new ArrayDeque<>();
        // The root itself is never returned, only what lies below it.
        stack.push(listOf(dir));
        return new Iterator<File>() {
            @Override
            public boolean hasNext() {
                // Pops finished levels until one has an entry left, so an empty subfolder just
                // drops back to its parent.
                while (!stack.isEmpty() && !stack.peek().hasNext()) {
                    stack.pop();
                }
                return !stack.isEmpty();
            }

            @Override
            public File next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                File f = stack.peek().next();
                // The children are pushed before the folder is returned, so they come right after
                // it and before its later siblings.
                if (f.isDirectory()) {
                    stack.push(listOf(f));
                }
                return f;
            }
        };
    }

    private static Iterator<File> listOf(File dir) {
        // listFiles gives null for an unreadable path or a non-directory; such a folder then
        // yields nothing rather than failing.
        File[] files = dir.listFiles();
        return files != null ? Arrays.asList(files).iterator() : Collections.emptyIterator();
    }

    @Override
    public Spliterator<File> spliterator() {
        return Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED | Spliterator.NONNULL);
    }

    @Override
    public int size() {
        int n = 0;
        // Nothing is counted ahead of time, so each call walks and lists the whole tree again.
        for (Iterator<File> it = iterator(); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
