package se.dradedex.milenix;

/**
 * Thrown when a script evaluates to something other than what its use needs, e.g. the content of
 * a ja:ui element that doesn't give a class.
 */
public class EvaluationException extends Exception {

    private static final long serialVersionUID = 1L;

    public EvaluationException(String message) {
        super(message);
    }
}
