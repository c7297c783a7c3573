package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Default keyboard shortcut of an Action field, in KeyStroke syntax where "cmd " is the menu modifier.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Shortcut {
    /**
     * Key stroke, e.g. "cmd S".
     */
    String value() default "";

    /**
     * True to use this value before the shortcuts bundle.
     */
    boolean override() default false;
}
