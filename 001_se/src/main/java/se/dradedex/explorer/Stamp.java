package se.dradedex.explorer;

public class Stamp {}
