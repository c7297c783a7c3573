package se.dradedex.milenix;

public class StyleFileFilter implements java.io.FileFilter {
}
