package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Title key of a component shown as a tab of a JTabbedPane, set by Msg.setTexts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TabTitle {
    /**
     * Text key. Empty: derived from the field name; "~" stands for that name.
     */
    String value() default "";
}
