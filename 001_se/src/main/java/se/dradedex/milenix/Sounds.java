package se.dradedex.milenix;

import java.awt.Toolkit;
import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import se.dradedex.util.Platform;

/**
 * Plays short sounds, by name, from the system's sounds (/System/Library/Sounds on Mac) or the
 * program's sounds folder; a beep where neither has it.
 */
public class Sounds {

    private Sounds() {
    }

    public static void play(String name) {
        File file = new File(Platform.isMac() ? new File("/System/Library/Sounds") : new File(Config.getConfig().progDir, "sounds"), name);
        try {
            Clip clip = AudioSystem.getClip();
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                clip.open(in);
            } catch (Exception | LinkageError ex) {
                clip.close();
                throw ex;
            }
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.start();
        } catch (Exception | LinkageError ex) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
