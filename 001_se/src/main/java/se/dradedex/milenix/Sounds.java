package se.dradedex.milenix;

public class Sounds {
}
