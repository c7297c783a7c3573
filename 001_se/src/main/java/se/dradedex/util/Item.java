package se.dradedex.util;

import java.util.Objects;

/**
 * A combo box item: a value shown as another object, usually a (translated) text. An item equals another item of the
 * same value and also the value itself, so that a combo box can be set from a stored value.
 */
public class Item {

    public final Object value;
    /** What is shown */
    public final Object item;

    public Item(Object value, Object item) {
        this.value = value;
        this.item = item;
    }

    @Override
    public boolean equals(Object o) {
        return Objects.equals(value, o instanceof Item ? ((Item) o).value : o);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(item);
    }
}
