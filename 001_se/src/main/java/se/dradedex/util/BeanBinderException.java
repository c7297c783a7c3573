/*
 * Unchecked exception that keeps its own cause field, returned by getCause, plus an optional UI
 * component, set only by the three-argument constructor and otherwise null.
 */
package se.dradedex.util;

public class BeanBinderException extends RuntimeException {
    private Throwable cause;
    private Object component;
    
    public BeanBinderException(String msg, Throwable cause, Object component) {
        super(msg);
        this.cause = cause;
        this.component = component;
    }
    
    /**
     * Leaves the message null.
     */
    public BeanBinderException(Throwable cause) {
        this.cause = cause;
    }
    
    public BeanBinderException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }
    
    public Throwable getCause() {
        return cause;
    }
    
    public Object getComponent() {
        return component;
    }
}
