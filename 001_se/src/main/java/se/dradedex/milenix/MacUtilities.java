package se.dradedex.milenix;

public class MacUtilities {
}
