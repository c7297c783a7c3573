package se.dradedex.milenix;

public class MyDesktop {
    public static MyDesktop getDesktop() { return null; }
}
