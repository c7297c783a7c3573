package se.dradedex.milenix;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import net.milenix.component.JProgressManager;
import net.milenix.component.RememberedName;
import net.milenix.projectgroups.ProjectGroups;
import net.milenix.undo.UndoHandler;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IdleExecutor;
import se.dradedex.util.Platform;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WorkCounter;

@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    public final MileNixContext context = MileNixContext.getInstance(this);
    
    public static final String SKIN_LOADED_PROPERTY = "skinLoaded";
    public static final String ROOT_FOLDER_PROPERTY = "rootFolder";
    public static final String PROJECT_LOADING_PROPERTY = "projectLoading";
    public static final String PROJECT_LOADED_PROPERTY = "projectLoaded";
    public static final String SETTINGS_PROPERTY = "settings";
    // Fonts used
    public static final Font TITLE_FONT = "zh".equals(Config.getConfig().getInterpretedLanguage()) 
            ? new Font("SansSerif", Font.PLAIN, 18) 
            : createFont("OpenSans-Light.ttf", 18);
    public static final Font HEADER_FONT = createFont("OpenSans-Regular.ttf", 18);
    /**
     * Header sizes follow the configured font size. For example, 12 gives H1 18, H2 16 and H3 15.
     */
    public static final Font H1_FONT = HEADER_FONT.deriveFont(Config.getConfig().getFontSize() + 6f);
    public static final Font H2_FONT = HEADER_FONT.deriveFont(Config.getConfig().getFontSize() + 4f);
    public static final Font H3_FONT = HEADER_FONT.deriveFont(Config.getConfig().getFontSize() + 3f);
    private ArrayList milenixListeners = new ArrayList();
    private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);

    public ReadOnlyBooleanProperty projectLoadedProperty() {
        return projectLoadedProperty;
    }
    public final BeanBinder binder = new BeanBinder();
    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
    public final UndoHandler undoHandler = UndoHandler.getInstance();
    JConsoleFrame console = new JConsoleFrame(this);
    private ReportingThread processThread = null;
    private Thread updateCheckerThread = null;
    Config cfg = Config.getConfig();
    private ProjectSettings cleanProjectSettings = null;
    private ProjectSettings previousProjectSettings = null;
    MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
    public MileNixFrameActions actions = new MileNixFrameActions();
    public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);
    NotificationManager notificationManager = new NotificationManager();
    JChangeStatus changeStatus = new JChangeStatus(this);
    public JProgressSpinner progressSpinner = new JProgressSpinner();
    public JProgressManager progressManager = new JProgressManager(this);
    JPreviewPanel previewPanel = new JPreviewPanel();

    /**
     * This is 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647). The long literal
     * 1000l keeps the product from overflowing int.
     */
    private static final long THIRTY_DAY_MILLIS = 1000l * 60 * 60 * 24 * 30;
    private static final String BROWSER_EV_START = "evaluationStart";
    private static final String BROWSER_USE_REPORTED = "browserUseReported";

    public MileNixExplorer albumExplorer;
    public MileNixFrameButtons toolBars;
    public MileNixFrameMenus frameMenus;
    JShareWindow shareWindow;
    JSkinInfo skinInfoFrame;
    public JSettingsWindow settingsWindow;
    JPublishWizard publishWizard;
    public JProgressDialog progressDialog;
    public JStackLabel statusBar;
    JAccountStatusPanel accountStatusPanel;
    private JButton showErrorsButton;
    public final WaitCursor waitCursor;
    public AlbumBean engine;
    private File editDirectory;
    StringBuffer errorBuffer;
    public FileChooser projectChooser;
    private MileNixAdapter _adapter;
    boolean exitOnClose;
    boolean loadHints;
    boolean loadingProject;
    private Properties previousSettings;
    private Properties appliedHints;
    private FileFilter albumProjectFileFilter;
    VersionNumber skinVersion;
    private String importPublishedSettingsAddress;
    PreviewServer previewServer;
    JSearchBar searchBar;
    JMultiMaker multiMaker;
    private ScheduledFuture markAsCleanFuture;
    private final PropertyChangeListener markAsCleanListener;
    private IdleExecutor restartPrompter;
    WorkCounter configureCounter;
    ProjectSettings freeSettings;

    public MileNixFrame(File projectFile) {
    	 /* Set up the glass pane holding the preview panel. */
		JPanel glass = new JPanel();
		// OverlayLayout stacks the preview panel over the frame, and the transparent glass pane
		// lets the content show through. Both end up hidden until a preview is shown.
		glass.setLayout(new OverlayLayout(glass));
		glass.setOpaque(false);
		setGlassPane(glass);
		glass.setVisible(true);
		glass.add(previewPanel);
		previewPanel.setVisible(false);
		glass.setVisible(false);
		/* Create all subcomponents first */
        albumExplorer = new MileNixExplorer(this);
        toolBars = new MileNixFrameButtons();
        frameMenus = new MileNixFrameMenus();
        shareWindow = new JShareWindow(this);
        settingsWindow = new JSettingsWindow(this);
        publishWizard = new JPublishWizard(context);
        statusBar = new JStackLabel();        
        accountStatusPanel = new JAccountStatusPanel(MileNixContext.getInstance());
        showErrorsButton = new JPlainButton(Icons.small("warning"), JButton.LEFT);        
        waitCursor = new WaitCursor(this);
        errorBuffer = new StringBuffer();
        projectChooser = ChooserFactory.createFileChooser(
                this
        );
        exitOnClose = true;
        loadHints = true;
        loadingProject = false;
        previousSettings = null;
        appliedHints = null;
        albumProjectFileFilter = new FileNameExtensionFilter("mileNix Project files", "jap");
        skinVersion = new VersionNumber("0");
        importPublishedSettingsAddress = "http://";
        previewServer = new PreviewServer();
        searchBar = new JSearchBar(this);
        markAsCleanListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The listener unregisters itself on the first skinLoaded event, so it runs once
                // per registration. One second later it pushes the UI into the engine and marks
                // the project clean on the AWT thread. The pending task is kept in
                // markAsCleanFuture.
                MileNixFrame.this.removePropertyChangeListener(SKIN_LOADED_PROPERTY, MileNixFrame.this.markAsCleanListener);
                markAsCleanFuture = MileNixUtilities.schedule(() -> {
                    MileNixUtilities.runOnAWT(() -> {
                        ui2Engine();
                        markAsClean();
                    });
                }, 1, TimeUnit.SECONDS);
            }

        };
        restartPrompter = new IdleExecutor(100, TimeUnit.MILLISECONDS);
        configureCounter = new WorkCounter();
        
        binder.addUI(mainSettingsPanel, this, settingsWindow.generalPanel, settingsWindow);
        // Every bound component is named after its binding key, and tab lookups in renameTab rely
        // on these names.
        binder.walkComponents((name, comp) -> {
            comp.setName(name);
        });
        
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
    		init();
			File myAlbums = ProjectGroups.getInstance().getCurrentGroup().getLocation();
			if (myAlbums.exists())
				projectChooser.setCurrentDirectory(myAlbums);

            MileNixUtilities.runOnAWT(() -> {
                File p = projectFile;
                // With no file given, the default project is opened if it exists. Otherwise
                // newProject gets null.
                if (projectFile == null && AlbumProject.defaultProjectFile.exists()) {
                    p = AlbumProject.defaultProjectFile;
                }
                newProject(p);
            });
			if (preferencesWindow.checkForUpdates.isSelected()) {
			}
        } catch (Exception e) {
            // A failure during construction comes out as an unchecked exception with the original
            // as its cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pack() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeLater(this.settingsWindow::pack);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
        else {
            this.settingsWindow.pack();
        }
    }
    
    public void packThis() {
    	super.pack();
    	Rectangle r = preferencesWindow.windowBounds;
    	if (Platform.isMac()) MacUtilities.enableFullScreen(this, true);
    	Rectangle screenBounds = getGraphicsConfiguration().getBounds();
    	if (preferencesWindow.rememberWindowBounds.isSelected()) {
    		// Only use old window bounds if they are all positive and defined within the current screen bounds.
            if (r.width > 0 && r.height > 0 &&
                    cfg.getWindowState() == JFrame.NORMAL &&
                    screenBounds.contains(r)) {
    			setBounds(r);
    		}
    		else {
    			setLocationRelativeTo(null);
            	if (cfg.getWindowState() >= 0) setExtendedState(cfg.getWindowState()); 
    		}
    		int divLoc = cfg.getDividerLocation();
    		// Only a positive saved divider location is applied; zero or negative keeps the split
    		// pane's own layout.
    		if (divLoc > 0) {
    			albumExplorer.splitPane.setDividerLocation(divLoc);
    		}
    	}
    	else {
    		optimizeFrameSize(this);
    	}    	
    }
     
    void setFullscreenForMac() {
    	SwingUtilities.invokeLater(() -> {
    		if (preferencesWindow.rememberWindowBounds.isSelected()) {
        		Rectangle r = preferencesWindow.windowBounds;
            	// A saved window state of -1 is the only case that toggles Mac full screen.
            	if (cfg.getWindowState() == -1 && Platform.isMac()) MacUtilities.toggleFullScreen(this);
    		}
    	});
    }
    
	void ensureSignedIn(String msgPrefix, Action whenSignedInAction) {
		// Make sure the user is signed in to a valid account before enabling this
		// action. Ask if user already has an account.
		int secondAnswer = JOptionPane.showConfirmDialog(this, 
				Msg.get("upload.haveAccountQuestion"), msgPrefix, JOptionPane.YES_NO_OPTION);
		// -1 is JOptionPane.CLOSED_OPTION: closing the dialog does nothing.
		if (secondAnswer == -1) {
			// Dialog closed
	    	return;
	    }
		else if (secondAnswer == JOptionPane.NO_OPTION) {
			// Create new account
	        JSignUpDialog suDialog = new JSignUpDialog(this);			
	        suDialog.setVisible(true);
	        if (suDialog.isSignupOk()) {
				SignInManager sm = SignInManager.getInstance();
				sm.userName.setText(suDialog.userName.getText());
				sm.password.setText(new String(suDialog.password.getPassword()));
				// Whenever a sign in is confirmed go to action
				sm.setOnConfirmedSignIn(() -> {
					whenSignedInAction.actionPerformed(null);
				});
				sm.signInAction.actionPerformed(null);
			}
	        return;
		}
		// Or sign in to an already existing account
		SignInManager sm = SignInManager.getInstance();
		// YES path: the action is registered first, then the sign-in dialog is shown.
		sm.setOnConfirmedSignIn(() -> {
			whenSignedInAction.actionPerformed(null);
		});
		SignInManager.getInstance().showDialog();
	}    

	/**
	 * Sizes the frame so that its height lies between the screen height divided by 1.25 and by 1.15,
	 * and its width follows from an aspect ratio of 1.5 (inverted on portrait screens). The result is
	 * clamped to the screen size and the frame is centered.
	 */
	private static void optimizeFrameSize(JFrame frame) {
		Dimension frameSize = frame.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    if (frameSize.height < screenSize.height / 1.25) {
	      frameSize.height = (int) (screenSize.height / 1.25);
	    }
	    if (frameSize.height > screenSize.height / 1.15) {
	      frameSize.height = (int) (screenSize.height / 1.15);        	
	    }
	    float aspect = 1.5f;
	    if (screenSize.width < screenSize.height) {
	    	// Portrait mode, reverse
	        aspect = 1.0f/aspect;
	    }
	    // Example, 1920x1080 screen with a 700 px tall frame: height becomes 864 (1080/1.25),
	    // width 30 + 864*1.5 = 1326. On a 1080x1920 portrait screen: height 1536, width 30 +
	    // 1536/1.5 = 1054.
	    frameSize.width = (int) (30 + frameSize.height * aspect);
	    if (frameSize.width > screenSize.width) {
	      frameSize.width = screenSize.width;
	    }
	    // The lower bound of screen/1.25 is always below the screen height, so this clamp only
	    // matters if a later change adjusts the bounds.
	    if (frameSize.height > screenSize.height) {
	      frameSize.height = screenSize.height;
	    }
	    frame.setSize(frameSize);
	    frame.setLocationRelativeTo(null);		
	}
	    
  public void showNotification(JNotification notification) {
	  notificationManager.showNotification(notification);
  }

  public void dismissNotifications() {
	  notificationManager.dismissNotifications();
  }

  void abortCurrentSkinLoading() {
      SkinLoadingThread loader = mainSettingsPanel.scheduledOnLoadThread;
      if (loader != null) {
          loader.abort();
		try {
			// This waits at most 8 seconds, then returns even if the loader is still alive.
			loader.join(8000);
		} catch (InterruptedException ex) {
			Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
      }
  }
    
    public void setTitle() {
        String title = Msg.get("ui.windowTitle");
        LicenseManager mgr = context.getLicenseManager();
        // "Free" is added to the title whenever the license manager reports no valid license.
        if (!mgr.isLicenseValid()) title += " " + Msg.get("ui.Free");
        File f = projectChooser.getSelectedFile();
        if (f != null) {
            f = new File(f.getAbsolutePath());
            title += " [";
            File parent = f.getParentFile();
            String projectFileName = "";
            // The standard settings file name is left out of the title; other project file names
            // are shown after the folder.
            if (!f.getName().equals("milenix-settings.jap")) {
        		projectFileName = File.separatorChar + f.getName();
        	}
        	// Usually the parent and grandparent folder names are shown, e.g. "Albums/Trip". For a
        	// project in a filesystem root only that folder's name appears.
        	if (parent.getParentFile() == null) {
                title += parent.getName() + projectFileName + "]";
            }
            else {
                title += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName +"]";
            }
            // The name of the edited object is appended only while the editor is open and a
            // project file is selected.
            if (albumExplorer.editor.isVisible()) {
            	title += " - " + albumExplorer.editor.getAO().getName();
            }
        }
        setTitle(title);
    }

    public ProjectSettings getCleanProjectSettings() {
        return cleanProjectSettings;
    }

    public boolean checkProjectSettings(ProjectSettings projectSettings) throws Exception {
        ProjectSettings currentProjectSettings = getProjectSettings();
        return checkProjectSettings(projectSettings, currentProjectSettings);
    }

    private boolean checkProjectSettings(ProjectSettings projectSettings, ProjectSettings currentSettings) throws Exception {
        // True means there are unsaved changes. That needs a saved baseline, a selected project
        // file, and current settings that differ from the baseline under unionEquals.
        return projectSettings != null
            && projectChooser.getSelectedFile() != null
            && !currentSettings.unionEquals(projectSettings);
   }

    /**
     * If there have been unsaved changes to the mileNix project file, ask to
     * save them to the project file. If the answer is yes, save the project.
     * Returns true if an error occurs.
     * @return false if caller should abort further operation
     */
    boolean askProjectSave(String title) {
        try {
            // True lets the caller go on without asking when warnings are off, a skin is still
            // loading, or nothing changed.
            if (!Config.getConfig().isShowWarnings()) {
                return true;
            }
            if (mainSettingsPanel.isLoadingSkin()) {
            	return true;
            }
            // The UI is always updated from the engine. For example, the
            // graphics settings are updated as the skin loads. But to save the
            // current ui, we must update the engine. This is good, as the UI is
            // also updated for macros and if the same settings bean is used,
            // they would always match.
            ui2Engine();
            // This must come after ui2Engine, or edits made in the UI would not count as changes.
            if (!checkProjectSettings(cleanProjectSettings)) {
                return true;
            }
            // Make sure this dialog is on top so the user sees it instantly
	        JDialog topmost = new JDialog(MileNixFrame.this);
	        // The owner dialog exists only to keep the prompt on top, and it is disposed once the
	        // user answers.
	        topmost.setAlwaysOnTop(true);
            int answer = 
	        	JOptionPane.showConfirmDialog(topmost,
	        			Msg.get("ui.saveChangesToProjectQuestion"),
	        			title, JOptionPane.YES_NO_CANCEL_OPTION,
	        			JOptionPane.WARNING_MESSAGE);
	        topmost.dispose();
            switch (answer) {
                case JOptionPane.YES_OPTION:
                    // The caller gets saveProject's result, so a failed save can stop the
                    // operation.
                    return saveProject(false);
                case JOptionPane.NO_OPTION:
                    return true;
                default:
                    return false; // cancel
            }
        } catch (Exception ex) {
            // An error still returns true, so the caller goes ahead without saving.
            ex.printStackTrace(System.err);
            return true;
        }
    }
    
	/***************************************************************************
	 * Prompt user to stop or continue sharing. Return true if sharing was
	 * non-active or if the user chose to stop sharing. Return false if the user
	 * chose to continue sharing, time now is not right to exit.
	 **************************************************************************/
	boolean askStopSharing() {
		// The user is asked only while sharing runs and at least one share exists. Otherwise the
		// exit goes ahead.
		if (shareWindow.shareBean.isRunning()
				&& !shareWindow.shareBean.getShares().isEmpty()) {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.activeSharesWarning"), Msg.get("ui.exitMenu"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// If OK, fall through to exit
			if (answer == JOptionPane.OK_OPTION) {
				return true;
			}
			// Otherwise keep sharing and don't exit
			return false;
		} else {
			// If sharing inactive, proceed with exit.
			return true;
		}
	}

    void setTexts() {
        setTitle(Msg.get("ui.windowTitle"));
        frameMenus.setTexts();
        toolBars.setTexts();
        albumExplorer.setTexts();
        shareWindow.setTexts();
        mainSettingsPanel.setTexts();
        settingsWindow.setTexts();
        preferencesWindow.setTitle(Msg.get("ui.prefsPanel"));
        settingsWindow.setTitle(Msg.get("ui.albumSettingsTitle"));
        console.setTitle(Msg.get("ui.consoleMenu"));
        progressDialog.setTitle(Msg.get("ui.generatingAlbumInfo"));
        statusBar.setText("");
     }

    private void renameTab(JTabbedPane tabs, JComponent comp, String newName) {
        // Tabs are found by component name, so the tab title and component name must match. Both
        // are updated together to keep later lookups working.
        int index = tabs.indexOfTab(comp.getName());
        if (index != -1) {
            tabs.setTitleAt(index, newName);
            comp.setName(newName);
        }
    }

    public synchronized void removeMileNixListener(
            MileNixListener l) {
        if (milenixListeners.contains(l)) {
            // Add and remove swap in a modified clone instead of changing the list in place. A
            // fire method that is already iterating keeps walking the old list.
            ArrayList list = milenixListeners == null ? new ArrayList(2) : (ArrayList) milenixListeners.clone();
            list.remove(l);
            milenixListeners = list;
        }
    }

    @Override
    public synchronized void addMileNixListener(
            MileNixListener l) {
        if (!milenixListeners.contains(l)) {
            ArrayList list = milenixListeners == null ? new ArrayList(2) : (ArrayList) milenixListeners.clone();
            list.add(l);
            milenixListeners = list;
        }
    }

    protected void fireSkinUIDisplayed(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).skinUIDisplayed(e);
        }
    }

    protected void fireSkinUIHidden(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).skinUIHidden(e);
        }
    }

    protected void fireStyleChanged(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).styleChanged(e);
        }
    }

    protected void fireSkinChanged(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
        	MileNixListener listener = (MileNixListener) it.next();
        	// A listener that does not implement IsPersistent is removed from the live list during
        	// iteration, but it still gets this skinChanged call before it is dropped.
        	if (!(listener instanceof IsPersistent)) {
        		// Throw away listeners that aren't persistent across skin changes
        		it.remove();        		
        	}
            listener.skinChanged(e);
        }
        // Update the explorer after processing
        albumExplorer.onContextMenu(null);
    }

    protected void fireAlbumCreationStarted(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).albumCreationStarted(e);
        }
    }

    protected void fireAlbumCreationFinished(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
            ((MileNixListener) it.next()).albumCreationFinished(e);
        }
    }

    void fireSkinLoaded() {
        MileNixUtilities.runOnAWT(
        	() -> firePropertyChange(SKIN_LOADED_PROPERTY, false, true)
        );
    }

    /**
     * Return true if confirmed ok to make album.
     */
    private boolean structureChangeCheck() {
        AlbumObjectProperties props = getRoot().getProperties();
        if (props.containsKey("lastMadeDate")) {
        	// A missing transformer or lastTransformer counts as MirrorTransformer, so two absent
        	// values are equal. The warning appears only for an album made before whose
        	// transformer has changed.
        	if (!props.get("transformer", MirrorTransformer.instance).equals(
        			props.get("lastTransformer", MirrorTransformer.instance))) {
                int res = messageBox(Msg.get("ui.structureChangedWarning"), 28, Msg.get("ui.makeAlbum"));
                // Only result 4 from the message box confirms making the album.
                return res == 4;        		
        	}
        }
        return true;
    }

    private static Font createFont(String name, int size) {
        try {
            GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Create font
            Font font = Font.createFont(Font.TRUETYPE_FONT, MileNix.class.getResourceAsStream("fonts/" + name));
            // Apply proper style
            font = font.deriveFont(Font.PLAIN, size);            
            return font;
        } catch (IOException|FontFormatException ex) {
            System.err.println("Error creating font: " + ex);
            // On a read or format error the logical Dialog font is returned at the same size, so
            // the static font fields always get a value.
            return new Font("Dialog", Font.PLAIN, size);
        }
    }

}
