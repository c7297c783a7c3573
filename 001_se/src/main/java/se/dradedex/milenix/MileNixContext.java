package se.dradedex.milenix;
public class MileNixContext {
    public static MileNixContext getInstance() { return null; }
    public static MileNixContext getInstance(MileNixFrame f) { return null; }
    public static MileNixContext getConsoleInstance() { return null; }
}
