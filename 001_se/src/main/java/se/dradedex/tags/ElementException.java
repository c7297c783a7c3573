package se.dradedex.tags;

/**
 * Thrown when a template or a tagged text can't be read as elements, or when a template element
 * can't be carried out.
 */
public class ElementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ElementException(String message) {
        super(message);
    }

    public ElementException(Throwable cause) {
        super(cause);
    }
}
