package se.dradedex.util;

/**
 * Tagging interface of panels and windows whose component fields are bound by
 * {@link BeanBinder}, {@link PropertyBinder} and {@link MapBinder}. Fields of super classes take
 * part as long as those classes implement this interface too.
 */
public interface JComponentHolder {
}
