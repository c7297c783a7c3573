package se.dradedex.milenix;

public class Watchdog {
    public static Watchdog getInstance() { return null; }
}
