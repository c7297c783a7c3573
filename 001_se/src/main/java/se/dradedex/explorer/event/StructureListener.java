package se.dradedex.explorer.event;

public interface StructureListener {}
