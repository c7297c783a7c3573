package se.dradedex.explorer;

public class LinkTreeBuilder {}
