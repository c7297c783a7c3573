package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tool tip text key of an Action or component field, set by Msg.setTexts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ToolTipText {
    /**
     * Text key. Empty: derived from the field name; "~" stands for that name.
     */
    String value() default "";

    /**
     * Appended to the translated text.
     */
    String postfix() default "";
}
