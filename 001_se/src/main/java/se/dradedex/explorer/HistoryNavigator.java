package se.dradedex.explorer;

public class HistoryNavigator {}
