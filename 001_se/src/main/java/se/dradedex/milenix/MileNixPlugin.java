package se.dradedex.milenix;

public interface MileNixPlugin {
}
