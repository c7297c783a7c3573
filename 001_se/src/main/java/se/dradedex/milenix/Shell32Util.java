package se.dradedex.milenix;

public class Shell32Util {
}
