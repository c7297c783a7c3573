package se.dradedex.milenix;

public class MiniConfig {
    public static MiniConfig getMiniConfig() { return null; }
}
