package se.dradedex.explorer;

public class JFileAddBehaviorDialogs {}
