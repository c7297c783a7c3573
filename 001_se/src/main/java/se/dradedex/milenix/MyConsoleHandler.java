package se.dradedex.milenix;

public class MyConsoleHandler extends java.util.logging.ConsoleHandler {
}
