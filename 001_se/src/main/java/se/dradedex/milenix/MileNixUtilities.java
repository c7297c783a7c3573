package se.dradedex.milenix;

public class MileNixUtilities {
}
