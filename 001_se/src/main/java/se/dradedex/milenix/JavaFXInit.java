package se.dradedex.milenix;

public class JavaFXInit {
}
