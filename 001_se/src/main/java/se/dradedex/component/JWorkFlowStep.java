package se.dradedex.component;

import java.awt.Component;
import java.lang.reflect.Field;

/**
 * One numbered step of a {@link JWorkFlow}: the component the user should turn to. The component
 * can be given directly or as the name of a field of an object holding it, looked up when the
 * step is shown (so the field may be filled later).
 */
public class JWorkFlowStep {

    private final int number;
    private final Object holder;
    private final String fieldName;

    public JWorkFlowStep(int number, Component component) {
        this(number, component, null);
    }

    public JWorkFlowStep(int number, Object holder, String fieldName) {
        this.number = number;
        this.holder = holder;
        this.fieldName = fieldName;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The component of this step, or null if the field holds none.
     */
    public Component getComponent() {
        if (fieldName == null) {
            return (Component) holder;
        }
        for (Class<?> c = holder.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(holder) instanceof Component comp ? comp : null;
            } catch (NoSuchFieldException ex) {
                // Look in the superclass
            } catch (IllegalAccessException | RuntimeException ex) {
                return null;
            }
        }
        return null;
    }
}
