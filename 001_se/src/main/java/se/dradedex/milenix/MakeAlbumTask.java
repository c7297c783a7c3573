package se.dradedex.milenix;

/**
 * An album make handed to the background maker: the engine that makes the album and the window it
 * was started from.
 */
public class MakeAlbumTask {

    final AlbumBean engine;
    final MileNixFrame window;

    public MakeAlbumTask(AlbumBean engine, MileNixFrame window) {
        this.engine = engine;
        this.window = window;
    }
}
