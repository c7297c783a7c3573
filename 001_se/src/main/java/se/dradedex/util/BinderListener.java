package se.dradedex.util;

/**
 * Told by a {@link BeanBinder} before it copies the component values into its bean and after it
 * has read the bean into the components.
 */
public interface BinderListener {

    /** Called before the component values are written to the bean. */
    void writeModel();

    /** Called after the bean has been read into the components. */
    void modelRead();
}
