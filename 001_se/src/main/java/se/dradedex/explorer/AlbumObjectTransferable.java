package se.dradedex.explorer;

public abstract class AlbumObjectTransferable implements java.awt.datatransfer.Transferable {}
