package net.milenix.component;

/**
 * An object together with a selected state, as an item of a {@link JCheckBoxList}.
 *
 * @param <T> the type of the object
 */
public class Selectable<T> {

    protected final T object;
    protected boolean selected;

    public Selectable(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggleSelection() {
        setSelected(!isSelected());
    }

    @Override
    public String toString() {
        return String.valueOf(object);
    }
}
