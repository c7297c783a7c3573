package se.dradedex.milenix;

public class MileNixSite {
    public static MileNixSite getTrueInstance() { return null; }
    public static MileNixSite getInstance() { return null; }
}
