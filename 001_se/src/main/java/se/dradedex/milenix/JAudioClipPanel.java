/*
 * Records, plays and attaches the audio clip of one album object. record() opens a microphone line
 * and hands it to a daemon thread, which collects the bytes until stop() closes the line, then
 * writes a WAV file into the attachments folder and attaches it on the event thread. play() loads
 * the attached file into a Clip, or hands a format Java Sound can't read to the system's default
 * application. The fields line and clip hold the running recording or playback; stop() releases
 * both, and updateButtons() derives the enabled buttons from them.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Records, plays and attaches the audio clip of an album object. Recordings are saved as WAV
 * files in the object's attachments folder. activate() shows the panel in a small window.
 */
public class JAudioClipPanel extends JPanel {

    /**
     * 44.1 kHz, 16-bit, one channel, signed, little-endian: each frame is 2 bytes, so one second
     * of sound takes 88,200 bytes.
     */
    private static final AudioFormat RECORD_FORMAT = new AudioFormat(44100, 16, 1, true, false);
    private final AlbumObject ao;
    private final MileNixFrame frame;
    private final JButton recordButton = new JButton(Msg.get("ui.record"), Icons.small("record"));
    private final JButton stopButton = new JButton(Msg.get("ui.stop"), Icons.small("stop"));
    private final JButton playButton = new JButton(Msg.get("ui.play"), Icons.small("play"));
    private final JLabel status = new JLabel(" ");
    /**
     * The line being recorded, or null; non-null means a recording is running.
     */
    private TargetDataLine line;
    /**
     * The clip last started by play(), or null once stop() has closed it.
     */
    private Clip clip;

    public JAudioClipPanel(AlbumObject ao, MileNixFrame frame) {
        super(new BorderLayout(0, 6));
        this.ao = ao;
        this.frame = frame;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel buttons = new JPanel();
        buttons.add(recordButton);
        buttons.add(stopButton);
        buttons.add(playButton);
        add(new JLabel(ao.getName()), BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        recordButton.addActionListener(e -> record());
        stopButton.addActionListener(e -> stop());
        playButton.addActionListener(e -> play());
        updateButtons();
    }

    /**
     * Shows the panel in a window over the main window. Closing it stops recording or playing.
     */
    public void activate() {
        JDialog dialog = new JDialog(frame, Msg.get("ui.audioClip"));
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                // Closing the window releases the microphone line or the clip, which would
                // otherwise keep recording or playing.
                stop();
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    public void prepareForRecord() {
        status.setText(Msg.get("ui.pressRecord"));
        recordButton.requestFocusInWindow();
    }

    public void prepareForPlay() {
        playButton.requestFocusInWindow();
    }

    /**
     * Lets the user pick an audio file, which is copied to the attachments folder and attached.
     */
    public void attachAudioClip() {
        FileChooser chooser = ChooserFactory.createFileChooser(frame);
        chooser.setFileFilter(new FileNameExtensionFilter("Audio", "mp3", "wav", "aif", "aiff", "m4a", "aac", "ogg"));
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            File source = chooser.getSelectedFile();
            try {
                File dest = new File(ao.getAttachments().getAttachmentsDir(true), source.getName());
                // A file of the same name already in the attachments folder is overwritten.
                Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ao.getAttachments().set(dest, Attachments.Type.AUDIO);
            } catch (IOException ex) {
                Debug.showErrorDialog(frame, ex);
            }
        }
    }

    private void record() {
        try {
            // Releases any running recording or playback first, so only one line or clip is in use
            // at a time.
            stop();
            line = AudioSystem.getTargetDataLine(RECORD_FORMAT);
            line.open(RECORD_FORMAT);
            line.start();
            // The thread gets its own reference, as stop() sets the field to null while the thread
            // still reads the line.
            TargetDataLine recording = line;
            Thread t = new Thread(() -> capture(recording), "Audio clip recorder");
            t.setDaemon(true);
            t.start();
            status.setText(Msg.get("ui.recording"));
        } catch (LineUnavailableException | IllegalArgumentException ex) {
            // IllegalArgumentException comes when no line supports the format; clearing the field
            // leaves the buttons idle.
            line = null;
            status.setText(Msg.get("ui.noMicrophone"));
        }
        updateButtons();
    }

    /**
     * Reads the line until it is closed, then saves the recording and attaches it.
     */
    private void capture(TargetDataLine recording) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Keeps reading while data arrives or the line is open; once stop() has closed the line
        // and a read returns nothing, the loop ends. Math.max keeps a negative count from becoming
        // a negative write length.
        while ((n = recording.read(buffer, 0, buffer.length)) > 0 || recording.isOpen()) {
            bytes.write(buffer, 0, Math.max(0, n));
        }
        byte[] data = bytes.toByteArray();
        try {
            File dest = new File(ao.getAttachments().getAttachmentsDir(true), IO.baseName(ao.getName()) + ".wav");
            try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), RECORD_FORMAT,
                    data.length / RECORD_FORMAT.getFrameSize())) {
                AudioSystem.write(in, AudioFileFormat.Type.WAVE, dest);
            }
            // Attaching and updating the buttons run on the event thread, as the status label and
            // buttons are Swing components.
            SwingUtilities.invokeLater(() -> {
                ao.getAttachments().set(dest, Attachments.Type.AUDIO);
                status.setText(Msg.get("ui.recordingSaved"));
                updateButtons();
            });
        } catch (IOException ex) {
            SwingUtilities.invokeLater(() -> Debug.showErrorDialog(frame, ex));
        }
    }

    /**
     * Plays the attached clip. Formats Java can't play are opened by the system's player.
     */
    public void play() {
        stop();
        File file = ao.getAttachments().get(Attachments.Type.AUDIO);
        if (file == null || !file.exists()) {
            status.setText(Msg.get("ui.noAudioClip"));
            return;
        }
        // Clip.open reads the stream's data, so the stream can be closed on leaving this block
        // while the clip plays.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            clip = AudioSystem.getClip();
            clip.open(in);
            // Each start or stop event of the clip refreshes the buttons on the event thread, so
            // Play comes back on when playback ends by itself.
            clip.addLineListener(e -> SwingUtilities.invokeLater(this::updateButtons));
            clip.start();
            status.setText(Msg.get("ui.playing"));
        } catch (UnsupportedAudioFileException ex) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex1) {
                Debug.showErrorDialog(frame, ex1);
            }
        } catch (IOException | LineUnavailableException ex) {
            // Other failures show their message in the status line instead of a dialog.
            status.setText(ex.getMessage());
        }
        updateButtons();
    }

    private void stop() {
        if (line != null) {
            // Closing the line ends the capture loop, which then saves what was recorded.
            line.stop();
            line.close();
            line = null;
        }
        if (clip != null) {
            clip.stop();
            clip.close();
            clip = null;
        }
        updateButtons();
    }

    private void updateButtons() {
        // Busy while recording or while the clip still runs; a clip that has finished playing
        // counts as idle even before stop() clears it.
        boolean busy = line != null || (clip != null && clip.isRunning());
        recordButton.setEnabled(!busy);
        stopButton.setEnabled(busy);
        // Play also needs an attached audio file.
        playButton.setEnabled(!busy && ao.getAttachments().isPresent(Attachments.Type.AUDIO));
    }
}
