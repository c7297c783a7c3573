package se.dradedex.milenix;

public class RecentProjectFiles {
    public static RecentProjectFiles getInstance() { return null; }
}
