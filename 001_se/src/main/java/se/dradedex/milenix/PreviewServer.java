package se.dradedex.milenix;

public class PreviewServer {
}
