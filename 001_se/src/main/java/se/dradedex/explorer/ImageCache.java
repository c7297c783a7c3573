package se.dradedex.explorer;

public class ImageCache {}
