package se.dradedex.milenix;

public class SkinProperties {
}
