package se.dradedex.milenix;

public class SpellCheckerUtils {
}
