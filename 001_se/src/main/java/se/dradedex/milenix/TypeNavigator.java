package se.dradedex.milenix;

public abstract class TypeNavigator extends java.awt.event.KeyAdapter {
}
