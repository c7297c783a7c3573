package net.milenix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import se.dradedex.milenix.AlbumObject;

/**
 * A piece of work done on each element of a stream, on several threads:
 * {@code Work.on(items).titled("...").filter(...).forEach(task).showResult()}. A task may throw;
 * the failures are printed and kept, and the other elements are still worked on.
 */
public class Work<T> {

    /**
     * The task done on each element.
     */
    public interface Task<T> {
        void accept(T t) throws Exception;
    }

    private Stream<T> stream;
    private String title = "";
    private final AtomicInteger done = new AtomicInteger();
    private final List<Exception> errors = Collections.synchronizedList(new ArrayList<>());

    private Work(Stream<T> stream) {
        this.stream = stream;
    }

    public static <T> Work<T> on(Stream<T> stream) {
        return new Work<>(stream);
    }

    /**
     * Work on the given album objects and all their descendants.
     */
    public static Work<AlbumObject> on(AlbumObject... roots) {
        return new Work<>(Stream.of(roots)
                .flatMap(r -> Stream.concat(Stream.of(r), r.getDescendants().stream()))
                .parallel());
    }

    public Work<T> titled(String title) {
        this.title = title;
        return this;
    }

    public Work<T> filter(Predicate<? super T> predicate) {
        stream = stream.filter(predicate);
        return this;
    }

    /**
     * Does the task on every element and returns when all are done.
     */
    public Work<T> forEach(Task<? super T> task) {
        stream.parallel().forEach(t -> {
            try {
                task.accept(t);
                done.incrementAndGet();
            } catch (Exception ex) {
                System.err.println(title + ": " + t + ": " + ex);
                errors.add(ex);
            }
        });
        return this;
    }

    /**
     * Tells the user how many elements were done and which failures there were.
     */
    public void showResult() {
        if (errors.isEmpty()) {
            JOptionPane.showMessageDialog(null, title + ": " + done.get(), title, JOptionPane.INFORMATION_MESSAGE);
        } else {
            StringBuilder sb = new StringBuilder(title + ": " + done.get() + " / " + (done.get() + errors.size()));
            errors.stream().limit(10).forEach(ex -> sb.append('\n').append(ex.getMessage()));
            JOptionPane.showMessageDialog(null, sb.toString(), title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
