package se.dradedex.explorer.event;

public class StructureEvent extends java.util.EventObject { public StructureEvent(Object s){super(s);} }
