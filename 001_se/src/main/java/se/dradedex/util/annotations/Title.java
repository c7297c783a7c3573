package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Title key of a field whose value has a setTitle(String) method, set by Msg.setTexts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Title {
    /**
     * Text key. Empty: derived from the field name; "~" stands for that name.
     */
    String value() default "";
}
