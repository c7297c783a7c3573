/*
 * Shows a progress dialog for album generation and listens to an album engine through the
 * AlbumBeanListener callbacks. The engine's worker thread calls imageProcessingStarted,
 * imageProcessingFinished and videoProcessingProgress. These check the shared abort and finished
 * flags, may block on engineMonitor while pause is selected, and pass every label and progress-bar
 * update to the Swing event thread with invokeLater. Pause, abort, Escape and window closing use
 * the same monitor to release a waiting engine thread. updateStateAndSetVisible resets the dialog
 * for a new run, and setDialogToFinishedState switches it once to its done state.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.JRolloverButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

public class JProgressDialog extends JDialog implements AlbumBeanListener {
  private JPanel thePanel = new JPanel();
  private JPanel mainPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private JLabel directory = new JLabel();
  /**
   * Only the preferred width is overridden, so pack() sizes the bar to 280 pixels whatever its
   * text is; the height still comes from the look and feel.
   */
  private JProgressBar progressBar = new JProgressBar() {
    @Override
    public Dimension getPreferredSize() {
      Dimension dim = super.getPreferredSize();
      dim.width = 280; // fixed width for the progress text
      return dim;
    }
  };
  @Text("ui.openFolder")
  @Icon("20x20/open-folder.svg")
  Action openFolderAction = new AbstractAction() {
    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        Tracer.getInstance().trace("open album folder clicked");
        BrowserLauncher.openLocal(getFrame().engine.getOutputDir());
      } catch (IOException e1) {
        JOptionPane.showMessageDialog(JProgressDialog.this, e1.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }
  };

  private JPlainToggleButton pauseButton = new JPlainToggleButton(Icons.small("pause"), Icons.small("pause-1"));
  private JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));
  private JButton runInBackgroundButton = new JPlainButton(Icons.small("background-process"),
          Icons.small("background-process-1"));
  private JButton viewAlbumButton = new JRolloverButton();
  private JButton publishButton;
  private JButton openFolderButton = new JRolloverButton(openFolderAction);
  private JLabel file = new JLabel();
  private JLabel timeInfo = new JLabel();
  private Stopwatch timer = new Stopwatch();
  /**
   * Set by abort, Escape or window closing, and read from the engine thread, where each callback
   * that sees it calls abortProcessing on its event.
   */
  boolean abort = false;
  /**
   * Set by setDialogToFinishedState and cleared when the dialog is shown for a new run; while
   * true, the engine callbacks return at once and abort or close leave the pause state alone.
   */
  private boolean finished = false;
  private Window parent;
  /**
   * Lock shared by the engine thread, which waits on it while paused, and the event thread, which
   * notifies it on resume, abort or close.
   */
  private Object engineMonitor = new Object();

  public JProgressDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    this.parent = parent;
    init();
  }

  public JProgressDialog(Dialog parent, String title, boolean modal) {
    super(parent, title, modal);
    this.parent = parent;
    init();
  }

  /**
   * With abortOnly true, the pause button and the bottom view, open-folder and publish buttons are
   * left out of the layout; setup errors are printed, not thrown.
   */
  public JProgressDialog(Dialog parent, String title, boolean modal, boolean abortOnly) {
    super(parent, title, modal);
    this.parent = parent;
    try {
      initComponents(abortOnly);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Component initialization.
   */
  protected void init() {
    // Initialize GUI
    try {
      initComponents(false);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Component initialization.
   */
  private void initComponents(boolean abortOnly) throws Exception {
    Msg.maintainTranslated(this);

    thePanel.setLayout(new BorderLayout());

    // Created in both modes because setDialogToFinishedState and updateStateAndSetVisible enable
    // or disable it even when it is not laid out.
    publishButton = new JRolloverButton(getFrame().actions.publishAction);
    if (!abortOnly) {
      viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);

      // Publishing closes the dialog only after the run has finished; during a run the dialog
      // stays open.
      publishButton.addActionListener((actionEvent)-> { if(finished) dispose(); } );

      getRootPane().setDefaultButton(viewAlbumButton);

      // The pause toggle shows a play icon and a continue tooltip while it is selected, that is,
      // while paused.
      pauseButton.setSelectedIcon(Icons.small("play"));
      pauseButton.setRolloverSelectedIcon(Icons.small("play-1"));
      pauseButton.setToolTipText(Msg.get("progress.pause"));
      pauseButton.setSelectedToolTipText(Msg.get("ui.continue"));
      pauseButton.addActionListener(this::pauseButton_actionPerformed);
    }
    abortButton.addActionListener(this::abortPerformed);
    abortButton.setToolTipText(Msg.get("abort"));

    runInBackgroundButton.addActionListener(this::runInBackground);
    runInBackgroundButton.setToolTipText(Msg.get("ui.runInBackground"));
    // Hidden in every mode built here, though its enabled state still follows the run.
    runInBackgroundButton.setVisible(false);


    buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    mainPanel.setLayout(new RiverLayout());

    directory.setText(Msg.get("progress.processingInfo"));
    file.setText(Msg.get("progress.fileInfo"));
    timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo"));
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        JProgressDialog.this.this_windowClosing(e);
      }
    });
    this.getContentPane().add(thePanel);
    thePanel.add(mainPanel, BorderLayout.CENTER);
    mainPanel.add(directory);
    mainPanel.add("br", file);
    mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
    JPanel progressPanel = new JPanel(new BorderLayout());
    progressPanel.add(progressBar, BorderLayout.CENTER);
    JPanel progressControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    progressControls.add(Box.createRigidArea(new Dimension(4, 4)));
    if (!abortOnly) {
      progressControls.add(pauseButton);
    }
    progressControls.add(runInBackgroundButton);
    progressControls.add(abortButton);
    progressPanel.add(progressControls, BorderLayout.EAST);
    // RiverLayout constraints: br starts a new row, and hfill lets the progress panel stretch
    // across the width.
    mainPanel.add("br hfill", progressPanel);
    mainPanel.add("br", Box.createRigidArea(new Dimension(4, 4)));
    mainPanel.add("br", timeInfo);
    thePanel.add(buttonPanel, BorderLayout.SOUTH);
    if (!abortOnly) {
      buttonPanel.add(viewAlbumButton);
      buttonPanel.add(openFolderButton);
      buttonPanel.add(publishButton);
    }

    // Close progress window when ESCape is pressed
    KeyStroke ks = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
    JComponent pane = this.getLayeredPane();
    Action closeAction = new AbstractAction("close") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Escape acts like the abort button; null is passed because abortPerformed never reads its
        // event.
        abortPerformed(null);
      }
    };
    // WHEN_IN_FOCUSED_WINDOW on the layered pane makes the keys work whichever child has focus.
    pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
    pane.registerKeyboardAction(getFrame().actions.showConsoleWindowAction, "showConsole",
            KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F7, 0), JComponent.WHEN_IN_FOCUSED_WINDOW); // F7 to show console window

    pack();
    setLocationRelativeTo(parent);
  }

  private static String twoDigits(int x) {
    if (x<10)
      return "0"+x;
    else
      return ""+x;
  }

  /**
   * Formats seconds as h:mm:ss with unpadded hours; 3725 gives 1 hour, 125/60 = 2 minutes, 5
   * seconds, so 1:02:05.
   */
  private static String timerFormat(int secs) {
    int hours = secs/3600;
    int minutes = (secs%3600)/60;
    int seconds = secs%60;
    return hours+":"+twoDigits(minutes)+":"+twoDigits(seconds);
  }

  /**
   * Both branches defer to the event thread, so any thread may call this; a hidden dialog is reset
   * and shown with the message, a visible one only updates the directory line.
   */
  public void status(String message) {
    if (!isVisible()) {
      SwingUtilities.invokeLater(() -> updateStateAndSetVisible(true, message));
    } else {
      SwingUtilities.invokeLater(() -> directory.setText(message));
    }
  }

  public void imageProcessingStarted(AlbumBeanEvent e) {
    if(finished)
      return;
    // Wait if on pause
    synchronized (engineMonitor) {
      // The engine thread blocks here until a resume, abort or window close calls notifyAll; an
      // interrupt also ends the wait and is swallowed.
      if (pauseButton.isSelected()) { // pause
        try {
          engineMonitor.wait();
        } catch (InterruptedException e1) {}
        // The dialog may have been hidden while paused; after a resume without abort it is reset
        // and shown again.
        if (!isVisible() && !abort) { // re-open progress window if closed before pause
          SwingUtilities.invokeLater(() -> updateStateAndSetVisible(true));
        }
      }
    }

    if(abort) // abort processing instantly on close button pressed
      e.abortProcessing();

    // Ensure this call runs in event dispatch thread
    SwingUtilities.invokeLater(() -> {
      // A stopped stopwatch is taken as the first image of a run, so the timer starts and the bar
      // is set up in whole files.
      if(!timer.isRunning()) {
        // First image: start the timer and set up the progress bar
        timer.start();
        directory.setText(Msg.get("progress.processingInfo"));
        directory.setVisible(true);
        file.setText(e.msg);
        file.setVisible(true);
        if(!progressBar.isIndeterminate()) {
          int processedFiles = e.getProcessedFiles();
          int totalFiles = e.getTotalFiles();
          progressBar.setMaximum(totalFiles);
          progressBar.setValue(processedFiles);
          if(totalFiles>0) {
            // Whole-file percentage: 3 of 10 processed gives 30; skipped when the total is 0.
            TaskbarProgress.setProgress(this,100*processedFiles/totalFiles);
          }
          progressBar.setString(Msg.get("progress.processingInfo2",e.getProcessingCount(),totalFiles));
          progressBar.setStringPainted(true);
        }
      }

      // Runs for every image, the first one included.
      directory.setText(Msg.get("progress.processingInfo")+" "+e.directory);
      file.setText(e.msg);
    });
  }

  public void imageProcessingFinished(AlbumBeanEvent e) {
    this.updateProgress(e, 0);
  }

  /**
   * Shared by the finished-image and video-progress callbacks. The bar counts hundredths of a
   * file, so partial video progress moves it, and the time left is extrapolated linearly from the
   * stopwatch.
   */
  private void updateProgress(AlbumBeanEvent e, float currentObjectProgress) {
    if(finished)
      return;

    if(abort) { // abort processing instantly on close button pressed
      e.abortProcessing();
    }

    SwingUtilities.invokeLater(() -> {
      file.setText(e.msg);
      int processedFiles = e.getProcessedFiles();
      int totalFiles = e.getTotalFiles();
      // For example, 3 files done of 10 with the current object at 0.5 gives vProcessed 350 and
      // vTotal 1000, so the taskbar shows 35.
      int vProcessed = processedFiles * 100 + (int)(currentObjectProgress * 100);
      int vTotal = 100 * totalFiles;
      if (!progressBar.isIndeterminate()) {
        progressBar.setMaximum(vTotal);
        progressBar.setValue(vProcessed);
        progressBar.setString(Msg.get("progress.processingInfo2", e.getProcessingCount(),totalFiles));
        if(totalFiles>0)
          TaskbarProgress.setProgress(this,100*vProcessed/vTotal);
      }

      long elapsed = timer.getMillis();
      if (vProcessed > 0) {
        // Continuing the example with 70000 ms elapsed: 1000*70000/350 = 200000 ms in total, so
        // 130 seconds are left, shown as 0:02:10; the product is computed as a long.
        long totalMillis = vTotal * elapsed / vProcessed;
        int secsLeft = (int) (totalMillis - elapsed)/1000;
        timeInfo.setText(Msg.get("progress.estimatedTimeLeftInfo") + " " + timerFormat(secsLeft));
      }
    });
  }

  public void videoProcessingProgress(AlbumBeanEvent e, float progress) {
    updateProgress(e, progress);
  }

  @Override
  public boolean requestConfirmation(String message, Function<Component, Boolean> showDialog) {
    return showDialog.apply(this);
  }

  @Override
  public void setVisible(boolean visible) {
    // The taskbar progress is cleared whenever the dialog is hidden.
    if(!visible)
      TaskbarProgress.setProgress(this,0);
    super.setVisible(visible);
  }

  /**
   * Repeated calls return at once because of the finished flag. Widgets are changed directly, so
   * under Swing's threading rule this belongs on the event thread.
   */
  void setDialogToFinishedState() {
    JDialog theDialog = this;
    if(finished)
      return;
    finished = true;

    progressBar.setIndeterminate(false);
    progressBar.setValue(progressBar.getMaximum()); // if aborted we cannot take progress value i.e. set to 100%
    TaskbarProgress.setProgress(this,0);
    pauseButton.setEnabled(false);
    runInBackgroundButton.setEnabled(false);
    viewAlbumButton.setAction(getFrame().actions.viewAlbumAction);
    publishButton.setEnabled(true);

    openFolderButton.setEnabled(true);
    directory.setText(" ");
    file.setText(Msg.get("ui.albumGenerationDone"));
    timer.stop();
    long secsElapsed = timer.getMillis()/1000;
    timeInfo.setText(Msg.get("progress.timeElapsedInfo") + " " + timerFormat((int)secsElapsed));

    // In any preview mode but external, the dialog is hidden and disposed, and the result appears
    // in the explorer's preview tab, opened through the view action or reloaded if already
    // showing; the elapsed time moves to the status bar.
    if(Config.getConfig().getPreviewMode() != Config.PreviewMode.external) {
      // Preview mode on, just hide away and show the browser
      setVisible(false);
      dispose();
      if(!getFrame().albumExplorer.isPreviewTabShowing()) {
        // Emulate normal View
        getFrame().actions.viewAlbumAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
      } else {
        getFrame().albumExplorer.browserPanel.reload();
      }
      getFrame().statusBar.setText(timeInfo.getText());
      TipOfTheDay.showInBackground(Msg.get("tip.previewMode"), 30);
      return;
    }
    // External preview keeps the dialog open; Mac asks once for Dock attention and Windows brings
    // the dialog to the front.
    if(Platform.isMac())
      MacUtilities.requestUserAttention(false); // Request Dock attention once (mac only)
    else if(Platform.isWindows()) {
      theDialog.toFront();
      theDialog.requestFocusInWindow();
    }
  }

  /**
   * Detaches the running engine: its listeners are removed, the frame gets a fresh engine loaded
   * with the current UI settings, and the old engine goes to multiMaker to finish in the
   * background. The cast throws ClassCastException if the owner is not a MileNixFrame.
   */
  private void runInBackground(ActionEvent e) {
    MileNixFrame window = (MileNixFrame) parent;
    AlbumBean engine = window.getEngine();
    engine.removeAllAlbumBeanListeners();
    engine.globalVariables.put("window", null); // release window objects to let it be garbage collected
    window.setupNewEngine();
    window.ui2Engine(); // copy current ui settings to engine again

    MakeAlbumTask makeTask = new MakeAlbumTask(engine, window);
    window.multiMaker.makeInBackground(makeTask, false);

    this.setVisible(false);
  }

  /**
   * Sets abort under the monitor and hides the dialog; before the run finishes it also clears
   * pause and wakes a waiting engine thread so it aborts at its next callback.
   */
  void abortPerformed(ActionEvent e) {
    synchronized (engineMonitor) {
      abort = true;
      updateStateAndSetVisible(false);
      if(!finished) {
        pauseButton.setSelected(false);
        engineMonitor.notifyAll(); // on pause, stop waiting and continue abort
      }
    }
  }

  /**
   * Selecting pause only stops the stopwatch, and the engine blocks at its next
   * imageProcessingStarted; deselecting restarts the stopwatch and wakes the engine thread.
   */
  synchronized void pauseButton_actionPerformed(ActionEvent e) {
    synchronized (engineMonitor) { // support pause/ continue
      if (pauseButton.isSelected()) {
        timer.stop();
      } else {
        timer.start();
        engineMonitor.notifyAll(); // notify monitor to resume
      }
    }
  }

  public void setIndeterminate(boolean b) {
    progressBar.setIndeterminate(b);
  }

  private MileNixFrame getFrame() {
    return MileNixContext.getInstance().getFrame();
  }

  /**
   * Update dialog state and show or hide it
   * 
   * @param visible whether the dialog should be shown
   */
  public void updateStateAndSetVisible(boolean visible) {
    updateStateAndSetVisible(visible, " ");
  }

  /**
   * Showing resets the dialog for a new run: flags cleared, buttons enabled except publish and
   * open folder, labels blanked, bar and stopwatch reset, then a repack and recentre. Hiding skips
   * all of that.
   */
  private void updateStateAndSetVisible(boolean visible, String message) {
    if(visible) {
      pauseButton.setSelected(false);
      pauseButton.setEnabled(true);
      runInBackgroundButton.setEnabled(true);

      publishButton.setEnabled(false);
      openFolderButton.setEnabled(false);

      directory.setText(message);
      file.setText(" ");
      timeInfo.setText(" ");
      progressBar.setValue(0);
      progressBar.setString("");
      timer.reset();
      abort = false;
      finished = false;
      // From the first show on, the abort button's tooltip says close.
      abortButton.setToolTipText(Msg.get("close"));
      buttonPanel.invalidate(); // ensures the buttons get laid out again
      pack();
      setLocationRelativeTo(parent);
      if(!isVisible()) {
        setVisible(visible);
      }
    } else {
      setVisible(visible);
    }
  }

  /**
   * Closing mid-run sets abort like the abort button and wakes a paused engine, but this method
   * does not hide the dialog itself.
   */
  void this_windowClosing(WindowEvent e) {
    synchronized (engineMonitor) {
      if(!finished) {
        abort = true;
        pauseButton.setSelected(false);
        engineMonitor.notifyAll(); // on pause, stop waiting and continue abort
      }
    }
  }
}
