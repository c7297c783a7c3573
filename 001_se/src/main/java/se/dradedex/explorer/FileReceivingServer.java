package se.dradedex.explorer;

public class FileReceivingServer {}
