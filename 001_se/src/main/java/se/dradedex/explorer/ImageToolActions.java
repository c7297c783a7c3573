package se.dradedex.explorer;

public class ImageToolActions {}
