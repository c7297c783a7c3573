package se.dradedex.milenix;

public class MileNixManager {
}
