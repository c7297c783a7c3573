package se.dradedex.milenix;

public class SkinLoadingThread extends Thread {
}
