package se.dradedex.milenix;

public class SkinManager {
}
