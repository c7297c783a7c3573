/*
 * Plays a video in a Swing window whose content is a JFXPanel. The constructor makes the Media on
 * the calling thread, so an unplayable file fails as an IOException before any window shows. It
 * then queues the player, controls and scene to be built on the JavaFX thread, and sizes and shows
 * the window on the Swing side. The player field is set and released only on the JavaFX thread. A
 * player error closes the window and opens the file with the desktop's default application.
 */
package se.dradedex.milenix.videoplayer;

import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.JavaFXInit;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.util.Debug;

/**
 * Plays the video of an album object in a window of its own, with a play/pause button and a
 * position slider. A video the JavaFX player can't play is opened with the system's player.
 */
public class VideoPlayer extends JFrame {

    /**
     * The resolved file, kept so playWithSystem can open the same target.
     */
    private final File file;
    /**
     * Null until the queued JavaFX setup has run.
     */
    private MediaPlayer player;

    /**
     * Opens the window and starts playing.
     *
     * @throws IOException when the video is of a kind the player does not take
     */
    public VideoPlayer(AlbumObject ao) throws IOException {
        super(ao.getName());
        // A link object is played from the file it points to.
        file = LinkFile.getResolvedTarget(ao);
        // Starts the JavaFX runtime before the Media below is made.
        JavaFXInit.ensureInitialzed();
        Media media;
        try {
            media = new Media(file.toURI().toString());
        } catch (MediaException ex) {
            // The MediaException is wrapped with its cause, so callers handle it like any other
            // read failure.
            throw new IOException("Can't play " + file.getName() + ": " + ex.getMessage(), ex);
        }
        JFXPanel panel = new JFXPanel();
        // The constructor does not wait for this task, so the window may appear before its scene
        // is set.
        Platform.runLater(() -> {
            player = new MediaPlayer(media);
            // Errors are reported on the JavaFX thread; playWithSystem disposes a Swing frame, so
            // it is passed to the Swing event thread.
            player.setOnError(() -> SwingUtilities.invokeLater(this::playWithSystem));
            MediaView view = new MediaView(player);
            view.setPreserveRatio(true);
            Button play = new Button("\u23f8");
            play.setOnAction(e -> {
                // Any status other than PLAYING, such as paused or ready, starts playback.
                if (player.getStatus() == MediaPlayer.Status.PLAYING) {
                    player.pause();
                    play.setText("\u25b6");
                } else {
                    player.play();
                    play.setText("\u23f8");
                }
            });
            // The slider is in seconds; its 0 to 1 range is replaced by the real duration once the
            // player is ready.
            Slider position = new Slider(0, 1, 0);
            HBox.setHgrow(position, Priority.ALWAYS);
            player.setOnReady(() -> position.setMax(media.getDuration().toSeconds()));
            player.currentTimeProperty().addListener((o, old, time) -> {
                // While the user drags, playback does not move the knob under the mouse.
                if (!position.isValueChanging()) {
                    position.setValue(time.toSeconds());
                }
            });
            position.valueProperty().addListener((o, old, value) -> {
                // This listener also fires when playback moves the knob. At 12.0 s playback sets
                // 12.0, the difference is 0 and nothing is done; a click on the track at 40 while
                // at 12 differs by 28, more than 0.5, and seeks.
                if (position.isValueChanging() || Math.abs(value.doubleValue() - player.getCurrentTime().toSeconds()) > 0.5) {
                    player.seek(Duration.seconds(value.doubleValue()));
                }
            });
            HBox controls = new HBox(8, play, position);
            controls.setPadding(new Insets(6));
            BorderPane root = new BorderPane(view, null, null, controls, null);
            root.setStyle("-fx-background-color: black");
            view.fitWidthProperty().bind(root.widthProperty());
            // The video gets the window's height less the control bar, so it fits above the
            // controls with its aspect ratio kept.
            view.fitHeightProperty().bind(root.heightProperty().subtract(controls.heightProperty()));
            panel.setScene(new Scene(root));
            player.play();
        });
        setContentPane(panel);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Disposed on the JavaFX thread, after the queued setup; the null check covers a
                // player that was never made.
                Platform.runLater(() -> {
                    if (player != null) {
                        player.dispose();
                    }
                });
            }
        });
        setSize(960, 600);
        setLocationRelativeTo(MileNixContext.getInstance().getFrame());
        setVisible(true);
    }

    /**
     * Hands a video the player failed on to the system's player.
     */
    private void playWithSystem() {
        // Disposing the window first also fires windowClosed, which releases the failed player.
        dispose();
        try {
            Desktop.getDesktop().open(file);
        } catch (IOException | RuntimeException ex) {
            Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
        }
    }
}
