package se.dradedex.explorer.event;

public class MoveEvent extends StructureEvent { public MoveEvent(Object s){super(s);} }
