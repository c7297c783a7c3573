package se.dradedex.util;

/**
 * A named value for lists and combo boxes, shown by its name. It equals another NameValue of the
 * same name and also the name itself.
 */
public class NameValue<T> {

    public final String name;
    public final T value;

    public NameValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return name.equals(o instanceof NameValue ? ((NameValue<?>) o).name : o);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
