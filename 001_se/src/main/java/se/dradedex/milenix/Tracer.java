package se.dradedex.milenix;

public class Tracer {
    public static Tracer getInstance() { return null; }
}
