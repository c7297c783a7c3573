package se.dradedex.milenix;

/**
 * Thrown when an album setting, such as an image or thumbnail size, has an invalid value.
 */
public class ParameterException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;
}
