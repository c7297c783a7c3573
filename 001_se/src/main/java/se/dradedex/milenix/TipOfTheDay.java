package se.dradedex.milenix;

public class TipOfTheDay {
}
