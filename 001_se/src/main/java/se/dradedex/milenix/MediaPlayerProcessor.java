package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

/**
 * Takes frames from a video with the JavaFX media player, fast enough to follow a slider. The
 * player of the current video is kept between snapshots. Formats the player can't open give an
 * IOException; the caller then takes the frame with the VideoProcessor instead.
 */
public class MediaPlayerProcessor {

    private static final long TIMEOUT_SECONDS = 5;

    private volatile File media;
    private MediaPlayer player;
    private MediaView view;

    /**
     * Sets the video to take frames from.
     */
    public synchronized void setMedia(File file) {
        if (!file.equals(media)) {
            // Queued after any pending snapshot, so a player it opens is disposed too
            Platform.runLater(() -> {
                if (player != null) {
                    player.dispose();
                }
                player = null;
                view = null;
            });
            media = file;
        }
    }

    /**
     * The frame of the video at the given position.
     */
    public synchronized BufferedImage createSnapshot(TimeCode position) throws IOException {
        if (media == null) {
            throw new IOException("No video set");
        }
        CompletableFuture<BufferedImage> result = new CompletableFuture<>();
        try {
            Platform.runLater(() -> snapshot(position, result));
            return result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (IllegalStateException | TimeoutException ex) {
            throw new IOException("The media player can't take a frame of " + media.getName(), ex);
        } catch (ExecutionException ex) {
            throw new IOException("The media player can't open " + media.getName(), ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    /**
     * Runs on the JavaFX thread: opens the player if needed, seeks, and takes the frame once the
     * player has reached the position.
     */
    private void snapshot(TimeCode position, CompletableFuture<BufferedImage> result) {
        try {
            if (player == null) {
                player = new MediaPlayer(new Media(media.toURI().toString()));
                player.setMute(true);
                view = new MediaView(player);
            }
            MediaPlayer p = player;
            MediaView v = view;
            p.setOnError(() -> result.completeExceptionally(p.getError()));
            Duration target = Duration.millis(position.asMillis());
            Runnable seek = () -> {
                ChangeListener<Duration> reached = new ChangeListener<>() {
                    @Override
                    public void changed(javafx.beans.value.ObservableValue<? extends Duration> obs, Duration oldTime, Duration newTime) {
                        p.currentTimeProperty().removeListener(this);
                        // The frame is shown on the next pulse
                        Platform.runLater(() -> result.complete(SwingFXUtils.fromFXImage(v.snapshot(null, null), null)));
                    }
                };
                p.currentTimeProperty().addListener(reached);
                p.seek(target);
                if (p.getCurrentTime().equals(target)) {
                    p.currentTimeProperty().removeListener(reached);
                    result.complete(SwingFXUtils.fromFXImage(v.snapshot(null, null), null));
                }
            };
            if (p.getStatus() == MediaPlayer.Status.READY || p.getStatus() == MediaPlayer.Status.PAUSED) {
                seek.run();
            } else {
                p.setOnReady(() -> {
                    p.pause();
                    seek.run();
                });
            }
        } catch (RuntimeException ex) {
            result.completeExceptionally(ex);
        }
    }
}
