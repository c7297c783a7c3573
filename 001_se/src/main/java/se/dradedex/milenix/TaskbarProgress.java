package se.dradedex.milenix;

import java.awt.Taskbar;
import java.awt.Window;

/**
 * Shows the progress of a window's work on the program's taskbar button (or dock icon), where
 * the system supports it.
 */
public class TaskbarProgress {

    private TaskbarProgress() {
    }

    /**
     * Sets the progress shown for the window, in percent; 0 clears it.
     */
    public static void setProgress(Window window, int percent) {
        if (!Taskbar.isTaskbarSupported()) {
            return;
        }
        Taskbar taskbar = Taskbar.getTaskbar();
        // A dialog has no taskbar button of its own: the progress goes on its owner's
        while (window.getOwner() != null) {
            window = window.getOwner();
        }
        try {
            if (taskbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) {
                if (percent > 0) {
                    taskbar.setWindowProgressValue(window, percent);
                } else {
                    taskbar.setWindowProgressState(window, Taskbar.State.OFF);
                }
            } else if (taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE)) {
                taskbar.setProgressValue(percent > 0 ? percent : -1);
            }
        } catch (UnsupportedOperationException | SecurityException ex) {
            // No progress shown
        }
    }
}
