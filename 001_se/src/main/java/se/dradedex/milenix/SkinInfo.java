package se.dradedex.milenix;

public class SkinInfo {
}
