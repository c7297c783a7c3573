/*
 * Builds and runs the main application window: it creates the explorer, menu bar, toolbars, status
 * bar and the settings, share and publish windows, and moves settings between their Swing or
 * JavaFX controls and an AlbumBean engine. ui2Engine copies the controls into the engine and
 * engine2UI copies them back; loading, saving, importing and album making all pass through these
 * two calls. A ProjectSettings snapshot taken at load, save or new-project time lets
 * askProjectSave tell whether there are unsaved changes. Album making runs on at most one
 * background ReportingThread at a time, and registered MileNixListeners hear when it starts and
 * finishes. The three inner classes build the menus, the community toolbar and the Actions that
 * menus, buttons and shortcuts invoke.
 */
package se.dradedex.milenix;

import io.github.geniot.jortho.SpellChecker;
import digfx.util.FXBinder;
import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import net.milenix.OutputFormat;
import net.milenix.UsageCounters;
import net.milenix.avif.Avif;
import net.milenix.avif.SafeAvif;
import net.milenix.browser.WebBrowser;
import net.milenix.component.JProgressManager;
import net.milenix.component.JQRComponent;
import net.milenix.component.RememberedName;
import net.milenix.projectgroups.ProjectGroups;
import net.milenix.remotefs.RemoteFile;
import net.milenix.undo.UndoHandler;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;
import se.dradedex.component.Hour;
import se.dradedex.component.JDividerBar;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JNotificationsButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSpeechBubble;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.SmartAction;
import se.dradedex.component.WaitCursor;
import se.dradedex.component.search.UITarget;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.io.DualPrintStream;
import se.dradedex.io.NotifyingPrintStream;
import se.dradedex.milenix.event.IsPersistent;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.event.MileNixListener;
import se.dradedex.milenix.structure.MirrorTransformer;
import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;
import se.dradedex.tags.ElementException;
import se.dradedex.util.AliasAction;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.IdleExecutor;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.MappedAction;
import se.dradedex.util.MenuAction;
import se.dradedex.util.MultilingualAction;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.StringUtil;
import se.dradedex.util.URLChecker;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.WorkCounter;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The main application window, containing the toolbars, album explorer
 * and status bar.
 */
@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    /**
     * Initialized before the other instance fields, because later field initializers read it; the
     * actions object built below binds its multi-maker action to context.getLicenseManager() in
     * its constructor, and the license listeners registered later also go through it.
     */
    public final MileNixContext context = MileNixContext.getInstance(this);
    
    /**
     * Names of the bound properties this frame fires through firePropertyChange.
     * SKIN_LOADED_PROPERTY always goes from false to true, so each fireSkinLoaded call reaches its
     * listeners, such as markAsCleanListener and the listener doMakeAlbum adds while it waits for
     * a newer skin.
     */
    public static final String SKIN_LOADED_PROPERTY = "skinLoaded";
    public static final String ROOT_FOLDER_PROPERTY = "rootFolder";
    public static final String PROJECT_LOADING_PROPERTY = "projectLoading";
    public static final String PROJECT_LOADED_PROPERTY = "projectLoaded";
    public static final String SETTINGS_PROPERTY = "settings";
    // Fonts used
    public static final Font TITLE_FONT = "zh".equals(Config.getConfig().getInterpretedLanguage()) 
            ? new Font("SansSerif", Font.PLAIN, 18) 
            : createFont("OpenSans-Light.ttf", 18);
    /**
     * Loaded from the bundled font resource; when createFont fails, the header fonts below are
     * derived from the logical Dialog font instead.
     */
    public static final Font HEADER_FONT = createFont("OpenSans-Regular.ttf", 18);
    /**
     * Header sizes follow the configured base font size: with a base size of 12 the three levels
     * are 18, 16 and 15 points. They are computed once, when the class is initialized, so a later
     * font size change does not resize them.
     */
    public static final Font H1_FONT = HEADER_FONT.deriveFont(Config.getConfig().getFontSize() + 6f);
    public static final Font H2_FONT = HEADER_FONT.deriveFont(Config.getConfig().getFontSize() + 4f);
    public static final Font H3_FONT = HEADER_FONT.deriveFont(Config.getConfig().getFontSize() + 3f);
    /**
     * Never changed in place: add and remove each build a modified clone and swap it in. The fire
     * methods therefore iterate a snapshot without taking the lock, and a listener may remove
     * itself during its own callback without disturbing the loop.
     */
    private ArrayList milenixListeners = new ArrayList();
    /**
     * Set by initView each time the album root is rebuilt; true once a root folder exists and its
     * child list is not null.
     */
    private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);

    public ReadOnlyBooleanProperty projectLoadedProperty() {
        return projectLoadedProperty;
    }
    /**
     * Connects the main settings panel, this frame and the settings window panels to engine
     * properties; engine2UI calls readModel and ui2Engine calls writeModel through it.
     */
    public final BeanBinder binder = new BeanBinder();
    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
    public final UndoHandler undoHandler = UndoHandler.getInstance();
    /**
     * After initConsole runs, System.out and System.err write into this console's print stream.
     */
    JConsoleFrame console = new JConsoleFrame(this);
    /**
     * Non-null only while an album build is running. doMakeAlbum starts a thread only when this is
     * null, and the thread sets it back to null both when it succeeds and when it fails, so a
     * second request meanwhile does nothing.
     */
    private ReportingThread processThread = null;
    /**
     * Kept so newProject can leave the status bar alone while an update check is still running and
     * showing its own status text.
     */
    private Thread updateCheckerThread = null;
    Config cfg = Config.getConfig();
    /**
     * Snapshot of the settings at the last load, save or new project; askProjectSave compares the
     * current settings with it. While it is null no save prompt is shown, because
     * checkProjectSettings returns false.
     */
    private ProjectSettings cleanProjectSettings = null;
    /**
     * Baseline for applySettings: when the current settings differ from it, SETTINGS_PROPERTY is
     * fired and the baseline moves to the current settings.
     */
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
     * 1000 x 60 x 60 x 24 x 30 = 2,592,000,000 milliseconds, which is larger than the int maximum
     * of 2,147,483,647; the l suffix on the first factor makes the whole product long arithmetic.
     */
    private static final long THIRTY_DAY_MILLIS = 1000l * 60 * 60 * 24 * 30;
    /**
     * Preference key names; openInBrowser uses the same strings as literals with
     * Preferences.userNodeForPackage(WebBrowser.class).
     */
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
    /**
     * Hands out tokens that doLoadProject holds in a try-with-resources block, so the wait cursor
     * is tied to the token's lifetime.
     */
    public final WaitCursor waitCursor;
    public AlbumBean engine;
    /**
     * Image directory that the current explorer tree was built from. initView rebuilds the tree
     * only when the settings directory differs, and loadProject sets it to null to force a
     * rebuild.
     */
    private File editDirectory;
    /**
     * Filled by the engine's errorOccured listener while a build runs. The build thread starts
     * each run with a fresh buffer and shows the text when it is not empty at the end.
     */
    StringBuffer errorBuffer;
    /**
     * Its selected file doubles as the current project file: null means the project has never been
     * saved, which disables save and duplicate in fixUIdisabling.
     */
    public FileChooser projectChooser;
    private MileNixAdapter _adapter;
    /**
     * doExit does nothing while this is false.
     */
    boolean exitOnClose;
    /**
     * applyHints works only while this is true; project loading, skin reloads and settings import
     * clear it around skin selection and restore it in finally blocks.
     */
    boolean loadHints;
    /**
     * True while doLoadProject or importSettings selects the skin; applyHints then skips its own
     * ui2Engine and engine2UI calls, because the loader copies the values itself.
     */
    boolean loadingProject;
    /**
     * Values the previous layout hints overwrote, kept so they can be put back when another skin
     * or style is chosen and the restorePreviousSettings preference is on.
     */
    private Properties previousSettings;
    /**
     * The hints applied last, compared against the engine in applyHints to find keys the user has
     * changed since.
     */
    private Properties appliedHints;
    private FileFilter albumProjectFileFilter;
    /**
     * Version of the loaded skin; doMakeAlbum reloads the skin first when the selected skin
     * reports a higher version. It starts at "0".
     */
    VersionNumber skinVersion;
    /**
     * Last address typed into the import published settings dialog, offered again as the default
     * answer; it starts with just the http scheme prefix.
     */
    private String importPublishedSettingsAddress;
    PreviewServer previewServer;
    JSearchBar searchBar;
    JMultiMaker multiMaker;
    /**
     * Pending one-second task that marks the project clean after a skin load; doLoadProject
     * cancels it before starting another load.
     */
    private ScheduledFuture markAsCleanFuture;
    private final PropertyChangeListener markAsCleanListener;
    /**
     * Delays the restart message shown when settings that need a restart change.
     */
    private IdleExecutor restartPrompter;
    /**
     * Counts project configuration work; doLoadProject starts work at its beginning and marks it
     * done in its finally block.
     */
    WorkCounter configureCounter;
    /**
     * Settings captured after each skin load while the license is not valid; ui2Engine and
     * skinUI2Engine then take most values from here instead of from the controls.
     */
    ProjectSettings freeSettings;

    /**
     * The constructor builds the subcomponents, then runs init, then asks for the first project on
     * the event thread and optionally starts an update check; any exception ends construction with
     * a RuntimeException.
     */
    public MileNixFrame(File projectFile) {
    	 /* Set up the glass pane holding the preview panel. */
		JPanel glass = new JPanel();
		// The glass pane uses an OverlayLayout so the preview panel covers the whole frame; both
		// stay hidden until a preview is shown, and setSkinGlassPane can later install the preview
		// panel itself as the glass pane.
		glass.setLayout(new OverlayLayout(glass));
		glass.setOpaque(false);
		setGlassPane(glass);
		glass.setVisible(true);
		glass.add(previewPanel);
		previewPanel.setVisible(false);
		glass.setVisible(false);
		/* Create all subcomponents first */
        albumExplorer = new MileNixExplorer(this);
        // Created after albumExplorer, because a MileNixFrameButtons field initializer reads
        // albumExplorer.notificationButtonAction and would fail on a null explorer.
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
        // This frame owns the chooser; its selected file is the current project file throughout
        // the class.
        projectChooser = ChooserFactory.createFileChooser(
                this
        );
        exitOnClose = true;
        loadHints = true;
        loadingProject = false;
        previousSettings = null;
        appliedHints = null;
        // Project files are recognized only by the .jap extension.
        albumProjectFileFilter = new FileNameExtensionFilter("mileNix Project files", "jap");
        skinVersion = new VersionNumber("0");
        importPublishedSettingsAddress = "http://";
        previewServer = new PreviewServer();
        searchBar = new JSearchBar(this);
        // One-shot listener for SKIN_LOADED_PROPERTY, added by doLoadProject for each load.
        markAsCleanListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Removing itself first means only the first skin load after a project load
                // triggers it. One second later, on the event thread, the UI is copied into the
                // engine and snapshotted, so values the skin load wrote into the controls do not
                // count as unsaved changes.
                MileNixFrame.this.removePropertyChangeListener(SKIN_LOADED_PROPERTY, MileNixFrame.this.markAsCleanListener);
                markAsCleanFuture = MileNixUtilities.schedule(() -> {
                    MileNixUtilities.runOnAWT(() -> {
                        ui2Engine();
                        markAsClean();
                    });
                }, 1, TimeUnit.SECONDS);
            }

        };
        // Built with a 100 millisecond delay; init routes the restart message for look-and-feel,
        // font size and similar settings through its onIdle.
        restartPrompter = new IdleExecutor(100, TimeUnit.MILLISECONDS);
        configureCounter = new WorkCounter();
        
        // Registers the UI containers with the binder, then gives each bound component its binding
        // name as its Swing component name.
        binder.addUI(mainSettingsPanel, this, settingsWindow.generalPanel, settingsWindow);
        binder.walkComponents((name, comp) -> {
            comp.setName(name);
        });
        
        // Window events reach processWindowEvent even when no WindowListener is registered, which
        // is what routes window closing to doExit.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
    		// Runs only after every subcomponent exists; init calls setTexts, which uses the
    		// menus, toolbars, console and the progress dialog it creates.
    		init();
			// The project chooser opens in the current project group's folder when that folder
			// exists.
			File myAlbums = ProjectGroups.getInstance().getCurrentGroup().getLocation();
			if (myAlbums.exists())
				projectChooser.setCurrentDirectory(myAlbums);

            // The first project is created on the event thread. Without an explicit file the
            // default project file is loaded when it exists; otherwise newProject(null) builds a
            // blank project from defaults.
            MileNixUtilities.runOnAWT(() -> {
                File p = projectFile;
                if (projectFile == null && AlbumProject.defaultProjectFile.exists()) {
                    p = AlbumProject.defaultProjectFile;
                }
                newProject(p);
            });
			// The startup check stays silent unless a newer version is found.
			if (preferencesWindow.checkForUpdates.isSelected()) {
				checkForUpdates(true);
			}
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Packing the frame packs the settings window instead, on the event thread; packThis performs
     * the frame's own pack and sizing.
     */
    @Override
    public void pack() {
        // Off the event thread the pack is only queued, so the call returns before the settings
        // window has been packed.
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
    
    /**
     * Remembered bounds are used only when width and height are positive, the stored state is
     * NORMAL and the rectangle lies wholly inside the current screen: 100,100 1200x800 on a
     * 1920x1080 screen is kept, 1800,100 1200x800 is not. Otherwise the frame is centered and the
     * stored extended state is applied when it is not negative. Without remembering,
     * optimizeFrameSize picks a size.
     */
    public void packThis() {
    	super.pack();
    	Rectangle r = preferencesWindow.windowBounds;
    	// Full-screen support is enabled on macOS before any bounds are applied.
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
            	// A negative stored state is skipped here; doExit stores -1 for a macOS
            	// full-screen frame, and setFullscreenForMac handles that case.
            	if (cfg.getWindowState() >= 0) setExtendedState(cfg.getWindowState()); 
    		}
    		// Only a positive divider location from the configuration moves the explorer's split
    		// pane divider.
    		int divLoc = cfg.getDividerLocation();
    		if (divLoc > 0) {
    			albumExplorer.splitPane.setDividerLocation(divLoc);
    		}
    	}
    	else {
    		optimizeFrameSize(this);
    	}    	
    }
     
    /**
     * Queued on the event thread; it toggles macOS full screen only when window bounds are
     * remembered and the state stored at exit is -1, the value doExit writes for a full-screen
     * frame.
     */
    void setFullscreenForMac() {
    	SwingUtilities.invokeLater(() -> {
    		if (preferencesWindow.rememberWindowBounds.isSelected()) {
        		Rectangle r = preferencesWindow.windowBounds;
            	if (cfg.getWindowState() == -1 && Platform.isMac()) MacUtilities.toggleFullScreen(this);
    		}
    	});
    }
    
	/**
	 * Asks whether the user already has an account. No opens the sign-up dialog and, when sign-up
	 * succeeds, copies its user name and password into the sign-in manager and signs in. Yes opens
	 * the sign-in dialog. In both cases whenSignedInAction runs with a null event only after the
	 * manager confirms a sign-in.
	 */
	void ensureSignedIn(String msgPrefix, Action whenSignedInAction) {
		// Make sure the user is signed in to a valid account before enabling this
		// action. Ask if user already has an account.
		int secondAnswer = JOptionPane.showConfirmDialog(this, 
				Msg.get("upload.haveAccountQuestion"), msgPrefix, JOptionPane.YES_NO_OPTION);
		// -1 is JOptionPane.CLOSED_OPTION, the result when the question dialog is closed without
		// an answer.
		if (secondAnswer == -1) {
			// Dialog closed
	    	return;
	    }
		else if (secondAnswer == JOptionPane.NO_OPTION) {
			// Create new account
	        JSignUpDialog suDialog = new JSignUpDialog(this);			
	        suDialog.setVisible(true);
	        // A cancelled or failed sign-up returns without signing in and without running the
	        // action.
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
	    // On a 1920x1080 screen the height is pulled into the range 864 to 939, so a frame 600
	    // pixels high becomes 864 high and then 30 + 864 x 1.5 = 1326 wide.
	    if (frameSize.height < screenSize.height / 1.25) {
	      frameSize.height = (int) (screenSize.height / 1.25);
	    }
	    if (frameSize.height > screenSize.height / 1.15) {
	      frameSize.height = (int) (screenSize.height / 1.15);        	
	    }
	    float aspect = 1.5f;
	    // On a 1080x1920 portrait screen the aspect becomes 2/3: the height is raised to 1536 and
	    // the width is 30 + 1536 x 0.667 = 1054, which fits the 1080 pixel width.
	    if (screenSize.width < screenSize.height) {
	    	// Portrait mode, reverse
	        aspect = 1.0f/aspect;
	    }
	    frameSize.width = (int) (30 + frameSize.height * aspect);
	    if (frameSize.width > screenSize.width) {
	      frameSize.width = screenSize.width;
	    }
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

  /**
   * Asks a scheduled skin loading thread to abort and waits at most eight seconds for it to end,
   * so a new skin or project load does not overlap the old one; an interrupt while waiting is
   * logged and the method returns.
   */
  void abortCurrentSkinLoading() {
      SkinLoadingThread loader = mainSettingsPanel.scheduledOnLoadThread;
      if (loader != null) {
          loader.abort();
		try {
			loader.join(8000);
		} catch (InterruptedException ex) {
			Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
      }
  }
    
    /**
     * Builds the title from the window title message, a free-version marker when the license is
     * invalid, and the last two folder names of the project file. For
     * Albums/Trip/milenix-settings.jap it ends in [Albums/Trip]; for Albums/Trip/trip.jap the file
     * name is added as well. While the image editor is visible, the edited object's name follows.
     */
    public void setTitle() {
        String title = Msg.get("ui.windowTitle");
        LicenseManager mgr = context.getLicenseManager();
        if (!mgr.isLicenseValid()) title += " " + Msg.get("ui.Free");
        File f = projectChooser.getSelectedFile();
        if (f != null) {
            f = new File(f.getAbsolutePath());
            title += " [";
            File parent = f.getParentFile();
            String projectFileName = "";
            // The standard per-folder project file name is left out of the title; any other
            // project file name is shown.
            if (!f.getName().equals("milenix-settings.jap")) {
        		projectFileName = File.separatorChar + f.getName();
        	}
        	// A project folder directly under a filesystem root has no grandparent, so only its
        	// own name is shown.
        	if (parent.getParentFile() == null) {
                title += parent.getName() + projectFileName + "]";
            }
            else {
                title += parent.getParentFile().getName() + File.separatorChar + parent.getName() + projectFileName +"]";
            }
            if (albumExplorer.editor.isVisible()) {
            	title += " - " + albumExplorer.editor.getAO().getName();
            }
        }
        setTitle(title);
    }

    public ProjectSettings getCleanProjectSettings() {
        return cleanProjectSettings;
    }

    /**
     * True means there are unsaved changes: a snapshot exists, the project has a file, and the
     * current settings are not union-equal to the snapshot.
     */
    public boolean checkProjectSettings(ProjectSettings projectSettings) throws Exception {
        ProjectSettings currentProjectSettings = getProjectSettings();
        return checkProjectSettings(projectSettings, currentProjectSettings);
    }

    private boolean checkProjectSettings(ProjectSettings projectSettings, ProjectSettings currentSettings) throws Exception {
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
        // The result tells the caller whether to go on: true continues, false cancels the caller's
        // operation.
        try {
            // With warnings turned off no question is asked and the caller always continues.
            if (!Config.getConfig().isShowWarnings()) {
                return true;
            }
            // While a skin is loading the controls are in flux, so no comparison is made and the
            // caller continues.
            if (mainSettingsPanel.isLoadingSkin()) {
            	return true;
            }
            // The UI is always updated from the engine. For example, the
            // graphics settings are updated as the skin loads. But to save the
            // current ui, we must update the engine. This is good, as the UI is
            // also updated for macros and if the same settings bean is used,
            // they would always match.
            ui2Engine();
            // Without unsaved changes, or without a snapshot or project file, the caller continues
            // without a question.
            if (!checkProjectSettings(cleanProjectSettings)) {
                return true;
            }
            // Make sure this dialog is on top so the user sees it instantly
	        JDialog topmost = new JDialog(MileNixFrame.this);
	        topmost.setAlwaysOnTop(true);
            int answer = 
	        	JOptionPane.showConfirmDialog(topmost,
	        			Msg.get("ui.saveChangesToProjectQuestion"),
	        			title, JOptionPane.YES_NO_CANCEL_OPTION,
	        			JOptionPane.WARNING_MESSAGE);
	        topmost.dispose();
            switch (answer) {
                case JOptionPane.YES_OPTION:
                    // Yes returns the result of the save, so a failed save stops the caller as
                    // well.
                    return saveProject(false);
                case JOptionPane.NO_OPTION:
                    return true;
                default:
                    // Cancel, or closing the dialog, stops the caller.
                    return false; // cancel
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // An error while checking lets the caller continue rather than trapping the user.
            return true;
        }
    }
    
	/***************************************************************************
	 * Prompt user to stop or continue sharing. Return true if sharing was
	 * non-active or if the user chose to stop sharing. Return false if the user
	 * chose to continue sharing, time now is not right to exit.
	 **************************************************************************/
	boolean askStopSharing() {
		// Asks only when the share server is running with at least one share.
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

    /**
     * Must run after init has created progressDialog, since its title is set here; init calls it
     * right after that.
     */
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

    /**
     * Finds the tab by the component's current name and renames both tab and component, so a later
     * call can find the tab under its new name; an unknown name changes nothing.
     */
    private void renameTab(JTabbedPane tabs, JComponent comp, String newName) {
        int index = tabs.indexOfTab(comp.getName());
        if (index != -1) {
            tabs.setTitleAt(index, newName);
            comp.setName(newName);
        }
    }

    /**
     * Copy-on-write: the list is cloned, changed and swapped in, so a fire loop already iterating
     * the old list is not disturbed.
     */
    public synchronized void removeMileNixListener(
            MileNixListener l) {
        if (milenixListeners.contains(l)) {
            ArrayList list = milenixListeners == null ? new ArrayList(2) : (ArrayList) milenixListeners.clone();
            list.remove(l);
            milenixListeners = list;
        }
    }

    /**
     * Duplicates are ignored; listeners are called in the order they were added.
     */
    @Override
    public synchronized void addMileNixListener(
            MileNixListener l) {
        if (!milenixListeners.contains(l)) {
            ArrayList list = milenixListeners == null ? new ArrayList(2) : (ArrayList) milenixListeners.clone();
            list.add(l);
            milenixListeners = list;
        }
    }

    /**
     * Each fire method calls every listener on the caller's thread, iterating the snapshot current
     * when the loop starts.
     */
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

    /**
     * Listeners that do not implement IsPersistent are removed before their call; they still
     * receive this event, because the loop iterates the old list, but miss all later events. The
     * explorer's context menu state is refreshed afterwards.
     */
    protected void fireSkinChanged(MileNixEvent e) {
        Iterator it = milenixListeners.iterator();
        while (it.hasNext()) {
        	MileNixListener listener = (MileNixListener) it.next();
        	if (!(listener instanceof IsPersistent)) {
        		// Throw away listeners that aren't persistent across skin changes
        		removeMileNixListener(listener);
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

    /**
     * The property change runs on the event thread; old false and new true always differ, so
     * listeners are notified every time.
     */
    void fireSkinLoaded() {
        MileNixUtilities.runOnAWT(
        	() -> firePropertyChange(SKIN_LOADED_PROPERTY, false, true)
        );
    }

    /**
     * Return true if confirmed ok to make album.
     */
    private boolean structureChangeCheck() {
        // Applies only to an album made before, marked by lastMadeDate. When the current
        // transformer differs from lastTransformer, with MirrorTransformer.instance standing in
        // for either when missing, the user is asked through messageBox and the build proceeds
        // only for the single answer code tested.
        AlbumObjectProperties props = getRoot().getProperties();
        if (props.containsKey("lastMadeDate")) {
        	if (!props.get("transformer", MirrorTransformer.instance).equals(
        			props.get("lastTransformer", MirrorTransformer.instance))) {
                int res = messageBox(Msg.get("ui.structureChangedWarning"), 28, Msg.get("ui.makeAlbum"));
                return res == 4;        		
        	}
        }
        return true;
    }

    /**
     * Loads a TrueType font from the fonts resource folder beside the MileNix class and sizes it
     * as a plain font; on a read or format error it prints the error and returns the logical
     * Dialog font at the same size.
     */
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
            return new Font("Dialog", Font.PLAIN, size);
        }
    }

	/**
	 * Runs once from the constructor: it routes console output, tunes tooltips, lays out the
	 * frame, optionally starts the web server and registers the listeners that react to license,
	 * font size, look-and-feel, language, logging and skin-load changes.
	 */
	private void init() throws Exception {
		initConsole();
		ToolTipManager mgr = ToolTipManager.sharedInstance();
		// The Swing default dismiss delay is 4000 ms; a delay at or below that is raised to 10
		// seconds. The initial delay is cut to two thirds, for example 750 ms becomes 500 ms.
		if (mgr.getDismissDelay() <= 4000) {
			mgr.setDismissDelay(10000);
		}
		mgr.setInitialDelay(2 * mgr.getInitialDelay() / 3);

		multiMaker = new JMultiMaker(context);

		albumExplorer.projectGroupsPanel.setProjectOrdering(Config.getConfig().getProjectOrdering());
		if (!Platform.isMac()) {
			// Window icons are set everywhere except macOS.
			setIconImages(icons.getWindowIcons());
		}


		// Created before setTexts, which sets its title.
		progressDialog = new JProgressDialog(this, "", true);

		setTexts();
		setJMenuBar(frameMenus.mainMenuBar);
		projectChooser.setFileFilter(albumProjectFileFilter);
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(albumExplorer, BorderLayout.CENTER);
		// The community toolbar sits at the east edge of the explorer's top panel.
		albumExplorer.topPanel.add(toolBars.getCommunityToolBar(), BorderLayout.EAST);
		settingsWindow.populateWithDefaultTabs();
		contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

        // Start web server?
        if (shareWindow.shareBean.isAutoStart()) {
            // The share window's start action runs on a daemon thread, so startup is not blocked
            // and the thread does not keep the program alive at exit.
            Thread t = new Thread("Web server launcher thread") {
                public void run() {
					shareWindow.startAction.actionPerformed(null);
                }
            };
            t.setDaemon(true);
            t.start();
        }

		// A license change refreshes the title; when it becomes valid, a confirmation message is
		// shown, queued on the event thread.
		context.getLicenseManager().addPropertyChangeListener("licenseValid", e -> {
			setTitle();
			if (e.getNewValue() == Boolean.TRUE) {
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.licenseActivatedInfo"), Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
				});
			}
		});


		// Apply font size changes to all components in the window
		cfg.addPropertyChangeListener("fontSize", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Applies the change to fonts already on screen: going from 12 to 14 gives a
				// difference of 2, so an 11 point label becomes 13 points.
				int diff = (int) evt.getNewValue() - (int) evt.getOldValue();
				changeFontSize(getRootPane(), diff);
			}

			// Walks every descendant of the container depth-first and shifts each non-null font by
			// the same difference.
			private void changeFontSize(Container comp, int diff) {
				for (Component c : comp.getComponents()) {
					Font f = c.getFont();
					if (f != null) {
						c.setFont(f.deriveFont(f.getSize2D() + diff));
					}
					if (c instanceof Container) {
						changeFontSize((Container) c, diff);
					}
				}
			}
		});

		// These four settings also prompt for a restart; font size changes are applied live by the
		// listener above as well.
		cfg.addPropertyChangeListener(pce -> {
			switch (pce.getPropertyName()) {
				case "lookAndFeelName":
				case "fontSize":
				case "showOpenHTMLEditorButton":
				case "customTitleBar":
					restartPrompter.onIdle(() -> {
						JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.restartToActivateChanges"));
					});
					break;
			}
		});

		// Swallow certain Ctrl+Alt key combinations in text components
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Consumes key events whose modifiers are exactly Ctrl and Alt with A, F, G, K, P
				// or W when the focus is in a text component; returning true stops the event
				// before the component sees it. Adding Shift changes the mask, so those
				// combinations pass through.
				if (e.getSource() instanceof JTextComponent) {
					if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK))
					{
						switch (e.getKeyCode()) {
							case KeyEvent.VK_A:
							case KeyEvent.VK_F:
							case KeyEvent.VK_G:
							case KeyEvent.VK_K:
							case KeyEvent.VK_P:
							case KeyEvent.VK_W:
								return true;
						}
					}
				}
				return false;
			}
		});

		SpellCheckerUtils.registerDictionaries();
		SpellCheckerUtils.setDefaults();
		Config config = Config.getConfig();

		// On a language change the spell checker follows the default locale's language; when the
		// checker rejects that locale, spell checking is switched off.
		config.addPropertyChangeListener("language", pce -> {
			try {
				SpellChecker.setCurrentLocale(new Locale(Locale.getDefault().getLanguage()));
			} catch (IllegalArgumentException e) {
				config.setCheckSpelling(false);
			}
		});

		// After each skin load without a valid license, the settings window and skin UI values are
		// captured in freeSettings; ui2Engine then reads most values from this snapshot instead of
		// the controls.
		addPropertyChangeListener("skinLoaded", (e) -> {
			if (!context.getLicenseManager().isLicenseValid()) {
				freeSettings = new ProjectSettings();
				freeSettings.main = PropertyBinder.getProperties(settingsWindow);
				Map skinVars = getSkinUIVariables();
				freeSettings.skin.clear();
				if (skinVars != null) {
					freeSettings.skin.putAll(skinVars);
				}
			}
		});

		// 24 x 3600 x 1000 = 86,400,000 ms, one day. When background mode is off and more than a
		// day has passed since the time MileNix.getGUID returns, a tip is shown once; its link
		// dismisses it and opens the background mode control in preferences.
		if (!config.isBackgroundMode()  &&  System.currentTimeMillis() - MileNix.getGUID() > 24 * 3600 * 1000) {
			JNotification n = new JNotification(Msg.get("prefs.backgroundModeToolTip") + ". <a href=\"about:blank\">" + Msg.get("ui.showMeHow") + "</a>", JNotification.Type.TIP);
			n.onLinkClicked((he) -> {
				n.setDismissed(true);
				UITarget backgroundModeTarget = new UITarget(preferencesWindow.backgroundMode);
				backgroundModeTarget.open(he.getInputEvent());
			});
			n.setExpiration(20);
			n.setRememberDismissed(true);
			if (!n.isDismissedBefore()) {
				SwingUtilities.invokeLater(() -> showNotification(n));
			}
		}

		// Only when the AVIF library started; its logging level then follows the configured level
		// and every later change of it.
		if (SafeAvif.isInitiatedOk()) {
			Avif.setLoggingLevel(config.getLoggingLevel().getLevel());
			config.addPropertyChangeListener("loggingLevel", pce -> Avif.setLoggingLevel(config.getLoggingLevel().getLevel()));
		}
	}

	/**
	 * West side: change status, progress spinner and the stretching status text. East side:
	 * progress manager between two divider bars, the account status panel and the errors button,
	 * which both start hidden.
	 */
	private JComponent createStatusPanel() {
		ControlPanel westPanel = new ControlPanel(new RiverLayout2(4, 0));
		westPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		westPanel.add(changeStatus);
		westPanel.add(progressSpinner);
		progressSpinner.setHidden(true);
		progressSpinner.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
		if (Platform.isMac()) {
			statusBar.setFont(statusBar.getFont().deriveFont(statusBar.getFont().getSize2D() - 2.0f));
		}
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		westPanel.add(statusBar, "hfill");
		accountStatusPanel.setVisible(false);

		ControlPanel eastPanel = new ControlPanel(new RiverLayout2(4, 0));
		eastPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		eastPanel.add(new JDividerBar());
		eastPanel.add(progressManager, "hfill");
		JDividerBar dividerBar = new JDividerBar();
		// The divider bar after the progress manager is passed to it as its reference component.
		progressManager.setReferenceComponent(dividerBar);
		eastPanel.add(dividerBar);
		eastPanel.add(accountStatusPanel);
		eastPanel.add(showErrorsButton);
		showErrorsButton.setToolTipText(Msg.get("ui.clickToShowErrors"));
		showErrorsButton.setVisible(false);
		// Opens the console and hides the button; initConsole's error stream shows it again on the
		// next error output.
		showErrorsButton.addActionListener((e) -> {
			console.setVisible(true);
			showErrorsButton.setVisible(false);
		});
		JPanel containingPanel = new JPanel(new BorderLayout());
		containingPanel.setOpaque(true);
		containingPanel.setBorder(MileNixBorders.createStatusbarBorder());
		containingPanel.add(westPanel, BorderLayout.CENTER);
		containingPanel.add(eastPanel, BorderLayout.EAST);
		return containingPanel;
	}

	/**
	 * Order matters: System.out and System.err are first routed to the console, teeing to the old
	 * streams in debug mode, and only then is the current System.err wrapped by the notifier, so
	 * every error write both reaches the console and shows the errors button.
	 */
	public void initConsole() {
		if (cfg.isDebugMode()) {   // In debug mode, output goes to both the original streams and the console
			System.setOut(new DualPrintStream(System.out, console.getPrintStream()));
			System.setErr(new DualPrintStream(System.err, console.getPrintStream()));
		} else {
			System.setOut(console.getPrintStream());
			System.setErr(console.getPrintStream());
		}

		// Whenever the error stream produces output we show the "View errors" button
		NotifyingPrintStream errorNotifier = new NotifyingPrintStream(System.err) {
			@Override
			public void dataPrinted() {
				// Printing can happen on any thread, so the button change runs on the event
				// thread.
				MileNixUtilities.runOnAWT(() -> showErrorsButton.setVisible(true));
			}
		};
		System.setErr(errorNotifier);

		MileNix.logger.addHandler(new MyConsoleHandler(System.out));

		console.setDefaultScriptEngine();
	}

	/**
	 * Sets the image directory field; when output goes to the web directory, the output is that
	 * directory plus the input folder's name, so input Trip with web directory Web gives Web/Trip.
	 * The folder's standard project file is selected and loaded when it exists; otherwise the UI
	 * is copied into the engine.
	 */
	public void initProject(File inputDir) {
		settingsWindow.generalPanel.directory.setText(inputDir.getAbsolutePath());		
		if (Config.getConfig().getOutputDirectoryLocation() == Config.OutputDirectoryLocation.web) {
			File webDir = new File(Config.getConfig().getWebDirectory());
			File outputDir = new File(webDir, inputDir.getName());
			settingsWindow.generalPanel.outputDirectory.setText(outputDir.getAbsolutePath());
		}
		File projectFile = new File(inputDir, "milenix-settings.jap");
		projectChooser.setSelectedFile(projectFile);
		if (projectFile.exists()) { // There is a configuration to load                            
			loadProject(projectFile);              
		} else { // New project
			ui2Engine();
		}
		setTitle();
		initView();
		fixUIdisabling();
	}

	private static void log(String s) {
		System.out.println(s);
	}

	/**
	 * Centers the dialog over the frame: a 400x300 dialog over a 1200x800 frame at 100,50 goes to
	 * 500,300. It is shown modal.
	 */
	void showAboutBox() {
		JAboutWindow dlg = new JAboutWindow(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	/**
	 * Exit sequence: with a visible tray icon the frame is only hidden; then the user may save the
	 * project and stop sharing, either of which can cancel; the explorer location is remembered;
	 * only when PluginManager.onExit returns true are window settings saved and the program ended.
	 */
	public void doExit() {
		if (exitOnClose) {
			try {
				// Where the system tray is unsupported, the exception is ignored and exit
				// continues.
				if (MileNixTrayIcon.getInstance().isVisible()) {
					setVisible(false);
					return;
				}
			} catch (UnsupportedOperationException ignored) {
			}
			if (!askProjectSave(Msg.get("ui.exitMenu"))) {
				return;
			}
			if (!askStopSharing()) {
				return;
			}
			albumExplorer.rememberLastLocation();
			if (PluginManager.onExit()) {
				if (preferencesWindow.rememberWindowBounds.isSelected()) {
					// Bounds are stored only in the NORMAL state, so a maximized size is not
					// remembered as the normal bounds.
					if (getExtendedState() == Frame.NORMAL) {
						preferencesWindow.windowBounds = getBounds();
					}
					cfg.setWindowState(getExtendedState());
					if (Platform.isMac()) {
						if (MacUtilities.isFullScreen(this)) {
							// A macOS full-screen frame stores -1 instead of its extended state,
							// which packThis skips and setFullscreenForMac acts on.
							cfg.setWindowState(-1);
						}
					}

					cfg.setDividerLocation(albumExplorer.splitPane.getDividerLocation());
					cfg.setFolderPropertiesWidth(albumExplorer.folderPropertyPanel.getWidth());
					preferencesWindow.savePreferences();
				}
				albumExplorer.browserPanel.dispose();
				System.exit(0);
			}
		}
	}


	/**
	 * WINDOW_CLOSING is not passed to super, so JFrame's default close operation never runs and
	 * doExit alone decides. On WINDOW_OPENED without a valid license, the free-version dialogs are
	 * queued.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (preferencesWindow.rememberWindowBounds.isSelected()) {
				WindowUtilities.saveBounds(this);
			}
			doExit();
		} else {
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_OPENED && !context.getLicenseManager().isLicenseValid()) {
				SwingUtilities.invokeLater(() -> new FreeVersionDialogs(context).showOnStart());
			}
		}
	}

	void makeAlbum() {
		makeAlbum(null, false);
	}

	/**
	 * forceRebuild null lets the engine decide what to build, TRUE rebuilds everything and FALSE
	 * only appends. In background mode the multi-maker does the work; otherwise doMakeAlbum runs
	 * in the foreground and closes the progress dialog when the preference says so.
	 */
	void makeAlbum(Boolean forceRebuild, boolean forceVideoProcessing) {
		if (Config.getConfig().isBackgroundMode()) {
			multiMaker.makeCurrentProjectInBackground(forceRebuild, forceVideoProcessing, false);
		} else {
			doMakeAlbum(forceRebuild, forceVideoProcessing, preferencesWindow.closeProgressDialog.isSelected());
		}
	}

	/**
	 * Foreground build. It commits pending text edits, reloads a newer skin, copies the UI into
	 * the engine, asks about external links, a changed output folder and structure changes,
	 * optionally saves the project, then starts at most one build thread.
	 */
	private void doMakeAlbum(Boolean forceRebuid, boolean forceVideoProcessing, boolean closeWhenFinished) {

		// A text component may hold an edit not yet committed; moving focus away commits it, and
		// the method reruns later on the event queue so the edit is in place before the UI is
		// read.
		KeyboardFocusManager kfm=KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component fo = kfm.getFocusOwner();
		if( fo instanceof JTextComponent) {
			fo.transferFocus();
			fo.requestFocusInWindow();
			SwingUtilities.invokeLater( () -> doMakeAlbum(forceRebuid, forceVideoProcessing, closeWhenFinished));
			return;
		}

		// When the selected skin reports a newer version than the loaded one, a one-shot listener
		// waits for the skin load and then reruns this method.
		NameValue<SkinInfo> skin = (NameValue<SkinInfo>)mainSettingsPanel.skin.getSelectedItem();
		VersionNumber version = skin.value.getVersion();


		if( version.compareTo(skinVersion) > 0 ) {
			PropertyChangeListener listener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					removePropertyChangeListener("skinLoaded",this);
					SwingUtilities.invokeLater(
						() -> MileNixFrame.this.doMakeAlbum(forceRebuid, forceVideoProcessing, closeWhenFinished)
					);
				}
			};
			addPropertyChangeListener("skinLoaded", listener);
			reloadSkin();
			return;
		}

		// The build thread holds this monitor while the engine builds, so this block waits for a
		// running build before it touches the engine.
		synchronized(MileNix.initializedOkMonitor) {
			// Read before ui2Engine, so a changed output folder can be detected afterwards.
			File oldOutputDir=engine.getOutputDir();
			ui2Engine();
			File imageDir = new File(engine.getDirectory());
			File outputDir = engine.getOutputDir();
			// The warning concerns original images linked instead of copied from outside the
			// output folder; with warnings turned off, res stays 1 and the build proceeds.
			if (!imageDir.equals(outputDir) && !IO.isSubdirectoryOf(imageDir, outputDir) && settingsWindow.includeOriginals.isSelected() && !settingsWindow.isCopyOriginals()) {
				int res=1;
				if (Config.getConfig().isShowWarnings()) {
					res=messageBox(Msg.get("ui.externalLinksWarning"), 19, Msg.get("ui.makeAlbum") );
				}
				if (res != 1) {
					return;
				}
			}
			// A changed output folder needs confirmation through messageBox; any answer other than
			// 1 stops.
			if( !outputDir.equals(oldOutputDir) ) {
				int res = messageBox(Msg.get("ui.makeAlbumInfo",outputDir), 3,Msg.get("ui.makeAlbum") );
				if( res != 1) return;
			}
			if (!structureChangeCheck()) {
				return;
			}
			try {
				// Saving before the build is optional and needs an existing project file.
				if( preferencesWindow.saveOnMakeAlbum.isSelected() && projectChooser.getSelectedFile()!=null ) {
					saveProject(projectChooser.getSelectedFile());
				}
				SignInManager manager = SignInManager.getInstance();
				// The signed-in user name, or null, goes into the engine.
				if( manager.isSignedIn()) {
					engine.setUserName(manager.getUserName());
				}
				else {
					engine.setUserName(null);
				}
				// With forceRebuild null the engine's append setting is left as configured.
				if( forceRebuid != null ) {
					engine.setAppendImages(!forceRebuid);
				}
				engine.setForceVideoProcessing(forceVideoProcessing);

				// The core count is applied only on machines with more than one processor.
				if (Runtime.getRuntime().availableProcessors() > 1) {
					engine.setCpuCores((Integer)preferencesWindow.cpuCores.getSelectedItem());
				}

				// Listeners hear of a start only when no build is already running.
				if (processThread==null) fireAlbumCreationStarted(new MileNixEvent(this));

				if (processThread==null) {
					processThread = new ReportingThread("Make album thread") {
						@Override
						public void run() {
							try {
								// Each run gets a fresh error buffer; the engine's error listener
								// appends to it.
								errorBuffer = new StringBuffer();
								dismissNotifications();
								actions.makeAction.setEnabled(false);
								actions.publishAction.setEnabled(false);
								progressSpinner.workStarted();

								// An explicit rebuild choice calls makeAlbum; null calls
								// smartMakeAlbum.
								synchronized(MileNix.initializedOkMonitor) {
									statusBar.setText("");
									if (forceRebuid != null) {
										engine.makeAlbum();
									}
									else {
										engine.smartMakeAlbum();
									}
								}
								
								statusBar.setText(Msg.get("ui.makingAlbumDone", engine.getCurrentProject().getName(), engine.getStopwatch() ));
								// Either the dialog closes or, on the event thread, it is put in
								// its finished state before the thread continues.
								if (closeWhenFinished) progressDialog.setVisible(false);
								else SwingUtilities.invokeAndWait(progressDialog::setDialogToFinishedState);

								// Cleared before the status refresh, so a new build can start.
								processThread = null;
								changeStatus.refresh();
							}
							catch( Error|RuntimeException|IOException|InterruptedException|InvocationTargetException|ScriptException|ElementException t ) {
								// On failure the dialog closes and the running marker is cleared
								// first.
								progressDialog.setVisible(false);
								processThread = null;
								// User aborts are not traced as crashes.
								if( ! (t instanceof OperationAbortedException) ) {
									Tracer.getInstance().trace("crash",t,t.toString(),
										"action:make album",
										"skin:" + engine.getSkin(),
										"class:"+t.getClass());
								}
								try {
									// A circular folder reference wrapped in another exception is
									// rethrown bare, so the catch clauses below handle it by its
									// own type; everything else is rethrown unchanged and sorted
									// by those clauses.
									if (t.getCause() instanceof CircularFolderReferenceException) {
										throw t.getCause();
									}
									throw t;
								}
								catch (NumberFormatException ex) {
									Debug.showStackTraceDialog(MileNixFrame.this, ex);
								}
								catch( IllegalArgumentException ex ) {
									messageBox(ex.getMessage(), 32);
									statusBar.setText(ex.getMessage());
								}
								catch( UnsupportedEncodingException ex ) {
									messageBox(Msg.get("ui.unsupportedEncodingError", engine.getTextEncoding()),32);
									statusBar.setText(ex.toString());
								}
								catch( NotADirectoryException ex ) {
									messageBox(ex.getMessage(), 32);
									progressDialog.updateStateAndSetVisible(false);
									statusBar.setText(ex.getMessage());
									// A directory error opens the settings window so the directory
									// can be corrected.
									actions.settingsAction.actionPerformed(null);
								}
								catch (IOException ex) {
									ex.printStackTrace(System.err);
									messageBox(ex.toString(),32);
									statusBar.setText(ex.getMessage());
								}
								catch( OperationAbortedException ex) {
									// An abort with a message shows it; a plain abort only updates
									// the status bar.
									progressDialog.updateStateAndSetVisible(false);
									statusBar.setText(Msg.get("ui.operationAborted"));
									if (ex.getMessage()!=null) {
										JOptionPane.showMessageDialog(
											MileNixFrame.this,
											ex.getMessage(),
											Msg.get("ui.operationAborted"),
											JOptionPane.ERROR_MESSAGE
										);
									}
								}
								catch (ElementException|ScriptException ex) {
									ex.printStackTrace(System.err);
									Tracer.getInstance().trace("crash",ex);
									if (cfg.isDebugMode()) {
										Debug.showCopyableError(MileNixFrame.this, ex, Msg.get("ui.scriptingError"));
									}
									else {
										// Scripting errors show a copyable error in debug mode and
										// the skin error dialog otherwise.
										JSkinErrorDialog d = new JSkinErrorDialog(progressDialog,context,ex);
										d.setVisible(true);
									}
								}
								catch( InvalidLicenseException ex ) {
									ex.showDialog(MileNixFrame.this);
								}
								catch (Throwable t2 ) {
									Debug.showStackTraceDialog(MileNixFrame.this, t2);
								}
							}
							finally {
								// Runs whether the build failed or not: the spinner stops,
								// listeners hear the build finished, publishing is re-enabled, and
								// the UI is refreshed from the engine on the event thread, where
								// directorySelected enables the build actions again.
								progressSpinner.workDone();
								try {
									fireAlbumCreationFinished(new MileNixEvent(this));
								} finally {
									actions.publishAction.setEnabled(true);
									try {
										SwingUtilities.invokeAndWait(() -> {
											engine2UI(true);
											directorySelected();
										});
									} catch (InterruptedException|InvocationTargetException ex) {
										ex.printStackTrace(System.err);
									}
								}
							}

							// Per-object errors collected during the build are shown together in a
							// read-only scrolling text area.
							if (errorBuffer.length() > 0) {
								JScrollPane sp = new JScrollPane();
								JTextArea ta = new JSmartTextArea(errorBuffer.toString());
								ta.setEditable(false);
								sp.getViewport().add(ta, null);
								JOptionPane.showMessageDialog(
									MileNixFrame.this,
									sp,
									Msg.get("ui.errorsDuringAlbumGeneration"),
									JOptionPane.WARNING_MESSAGE
								);
							}
						}
					};
					// Low priority keeps the UI responsive; as a daemon the thread does not keep
					// the program alive at exit.
					processThread.setPriority(Thread.MIN_PRIORITY);
					processThread.setDaemon(true);

					// A previous abort request is cleared before the new run starts.
					progressDialog.abort = false;
					processThread.start();
				}
				else {
					// A make is already running, so it is left to finish.
				}
			}
			catch (BeanBinderException ex) {
				// Binding and runtime errors while preparing the build show dialogs, and no thread
				// is started.
				Debug.showErrorDialog(this, ex);
			}
			catch( RuntimeException ex ) {
				Debug.showFriendlyErrorDialog(this, ex);
			}
		}
	}

	void setSkinGlassPane() {
		setGlassPane(previewPanel);
	}

	/**
	 * Nothing happens while no skin or style is selected.
	 */
	void setPreviewImage() {
		NameValue<SkinInfo> skin = (NameValue<SkinInfo>)mainSettingsPanel.skin.getSelectedItem();
		String style = mainSettingsPanel.getSelectedStyle();
		if( skin == null || style == null ) return;

		setPreviewImage( skin.value,style);

	}

	/**
	 * The style's preview image is shown when the skin has one, otherwise a no-preview text.
	 */
	void setPreviewImage(SkinInfo skinInfo,String style) {
		ImageIcon preview = skinInfo.getPreview(style);
		if( preview != null ) {
			previewPanel.setImage( preview );
		}
		else {
			previewPanel.setText(Msg.get("ui.noPreviewAvailable"));
		}
	}


	/**
	 * Runs a script file through the engine, creating the engine when there is none and
	 * initializing it first; extraVars are merged into the engine's global variables before the
	 * run. A missing file does nothing. Scripting errors are traced and shown; an abort only
	 * updates the status bar.
	 */
	void executeScript(File f, Map<String,Object> extraVars) {
		if (f.exists()) {
			try {
				if( engine == null) {
					engine = setupNewEngine();
				}
				engine.init();
				if( extraVars != null ) {
					engine.globalVariables.putAll(extraVars);
				}
				engine.processScript(f, engine.globalVariables);
			}
			catch (ScriptException ex) {
				Tracer.getInstance().trace("crash",ex,"action:load skin",
					"skin:"+engine.getSkin(),
					"class:"+ex.getClass());

				if (cfg.isDebugMode()) {
					Debug.showCopyableError(this, ex, Msg.get("ui.scriptingError"));
				}
				else {
					JSkinErrorDialog d = new JSkinErrorDialog(progressDialog,context,ex);
					d.setVisible(true);
				}
				ex.printStackTrace(System.out);

			}
			catch( OperationAbortedException ex ) {
				statusBar.setText(Msg.get("ui.operationAborted"));
			}
			catch (IOException ex) {
				Debug.showErrorDialog(this, ex);
				Tracer.getInstance().trace("crash",ex,"action:load skin",
					"skin:"+engine.getSkin(),
					"class:"+ex.getClass());
			}
		}
	}

	public boolean isSkinUISelected() {
		return settingsWindow.isSkinUISelected();
	}

	/**
	 * Calls from an aborted skin loading thread are ignored; calls from any other non-loading
	 * thread are logged but still applied. A null UI always goes through. The install itself runs
	 * on the event thread.
	 */
	@Override
	public void setSkinUI(ControlPanel ui) {
		// May be called from a skin whose loading has been aborted; such calls are ignored
		if( ui != null ) {
			Thread current = Thread.currentThread();
			if( current instanceof SkinLoadingThread) {
				if( ((SkinLoadingThread)current).isAborted()) {
					System.out.println("Ignoring setSkinUI from aborted skin");
					return;
				}
			}
			else {
				System.err.println("setSkinUI not called from skin loading thread");
			}
		}
		MileNixUtilities.runOnAWT(() -> settingsWindow.setSkinUI(ui));
	}

	/**
	 * Both snapshots become the same current settings; any failure is rethrown unchecked.
	 */
	void markAsClean() {
		try {
			cleanProjectSettings = previousProjectSettings = getProjectSettings();
		} catch( Exception ex ) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * When a snapshot exists only its skin variables are refreshed; otherwise a full snapshot is
	 * taken.
	 */
	void markSkinAsClean() {
		if( cleanProjectSettings != null ) {
			cleanProjectSettings.skin = engine.getSkinVariables();
		}
		else {
			cleanProjectSettings = previousProjectSettings = getProjectSettings();
		}
	}
	/**
	 * Stops any skin loading, copies the UI into the engine, unloads the skin and triggers the
	 * skin selection listener to load it again; hints stay off throughout and are switched back on
	 * in finally.
	 */
	public void reloadSkin() {
		abortCurrentSkinLoading();
		try {
			ui2Engine();
			loadHints = false;
			try {
				engine.unloadCurrentSkin();
			}
			catch( IOException ex ) {
				//ignore
			}
			mainSettingsPanel.skinSelectedActionListener.actionPerformed(null);
		} finally {
			loadHints = true;
		}

	}

	/**
	 * Follows getCause to the end of the chain: a RuntimeException wrapping an
	 * InvocationTargetException wrapping an IOException yields the IOException.
	 */
	private static Throwable getRootCause(Throwable t) {
		while( t.getCause() != null ) {
			t = t.getCause();
		}
		return t;
	}

	/**
	 * Resets to the default project, or a blank one, then shows the new-project dialog; returns
	 * false when the save question is cancelled or the dialog is cancelled.
	 */
	public boolean newProject() {
		if( newProject(AlbumProject.defaultProjectFile.exists() ? AlbumProject.defaultProjectFile : null) ) {
			JNewProjectDialog newProjectDialog = new JNewProjectDialog(this);
			show(newProjectDialog);
			return ! newProjectDialog.isCancelled();
		}
		return false;
	}

	/**
	 * Replaces the engine and registers it with the context; the progress dialog and a warning and
	 * error listener follow the new engine.
	 */
	AlbumBean setupNewEngine() {
		engine = new AlbumBean();
		context.setEngine(engine);
		engine.setCurrentProject(getCurrentProject());
		engine.addAlbumBeanListener(progressDialog);
		engine.addAlbumBeanListener(new AlbumBeanListener() {
			// Warnings become high-priority notifications that expire after 6.
			public void warning(String message) {
				JNotification n = new JNotification(message, JNotification.Type.WARNING );
				n.setPriority(JNotification.Priority.HIGH);
				n.setExpiration(6);
				showNotification(n);
			}
			// Per-object failures: printed in debug mode, reduced to their root cause, and in
			// debug mode a runtime root cause is rethrown. Otherwise a notification whose link
			// jumps to the object is shown, and the object path and error go into errorBuffer,
			// which gets its heading line only once.
			public void errorOccured(Throwable t, AlbumObject ao) {
				if( cfg.isDebugMode() ) {
					t.printStackTrace(System.err);
				}
				t = getRootCause(t);
				if( t instanceof RuntimeException && cfg.isDebugMode() ) {
					throw (RuntimeException)t;
				}

				String msg = Msg.get("ui.objectSkippedError", ao.getPathFromRoot(), t.getMessage() );
				JHtmlBox box = new JHtmlBox(msg);
				JNotification n = new JNotification(box, JNotification.Type.WARNING );
				box.onLinkClicked( he -> {
					// Clicking the link plays a sound and opens the object's path in the explorer.
					Sounds.play("Frog.aiff");
					albumExplorer.gotoPath(ao.getPathFromRoot());
				});
				n.setPriority(JNotification.Priority.HIGH);
				n.setExpiration(12);
				showNotification(n);

				if( errorBuffer.length() == 0 ) {
					errorBuffer.append(Msg.get("ui.fileProcessingError"))
						.append("\n");
				}
				errorBuffer.append(ao.getPathFromRoot())
					.append(": ")
					.append(t.toString())
					.append("\n");
			}
		});
		return engine;
	}

	/**
	 * Asks about saving first when an engine already exists, naming the action after the target
	 * file. Then builds a new engine and view, fills the style list from the skin's styles folder
	 * and clears the selected project file, so the title shows no project.
	 */
	public boolean newProject(File projectFile) {

		// Pose question first
		if( engine != null ) {
			if( !askProjectSave(AlbumProject.defaultProjectFile.equals(projectFile) ?
				Msg.get("ui.newProjectMenu") : Msg.get("ui.openProjectMenu") ) ) return false;
		}

		// Create engine and setup his view
		setupNewEngine();

		initView();

		File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
		MileNixUtilities.fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());

		projectChooser.setSelectedFile(null);
		setTitle();

		if( projectFile!=null ) {
			doLoadProject(projectFile);
		}
		else {
			try {
				// Hints are off while the skin is selected and the UI filled, so applyHints below
				// applies them once, explicitly.
				loadHints = false;
				try {
					mainSettingsPanel.setSelectedSkin(engine.getSkin());
					engine2UI();
				}
				finally {
					loadHints = true;
				}
				applyHints();
				ui2Engine();
				// The snapshot is taken after hints are applied, so a fresh project starts without
				// unsaved changes.
				cleanProjectSettings = previousProjectSettings = getProjectSettings();
			} catch (BeanBinderException ex) {
				ex.printStackTrace(System.err);
			}
		}

		// The intro text is skipped while an update check is running.
		if( updateCheckerThread == null || !updateCheckerThread.isAlive() ) {
			statusBar.setText(Msg.get("ui.introInfo"));
		}
		return true;
	}


	/**
	 * Closing means switching to the default project, or a blank one; it returns false when the
	 * save question is cancelled.
	 */
	public boolean closeProject() {
		Tracer.getInstance().trace("close project");
		return newProject(AlbumProject.defaultProjectFile.exists() ? AlbumProject.defaultProjectFile : null);
	}

	/**
	 * Fills a combo box with a folder's entries that pass the filter, delegating to
	 * MileNixUtilities.
	 */
	static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
		MileNixUtilities.fillCombo(combo,dir,filter);

	}

	static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
		MileNixUtilities.fillCombo(combo, dir, filter);
	}

	/**
	 * Saves to the current file unless alwaysSaveAs is set or no file is selected; otherwise the
	 * save dialog is shown, and cancelling restores the previous selection and returns false.
	 */
	boolean saveProject(boolean alwaysSaveAs) {
		if (!alwaysSaveAs && projectChooser.getSelectedFile()!=null) {
			return saveProject(projectChooser.getSelectedFile());
		}
		else {
			File oldFile = projectChooser.getSelectedFile();
			int returnVal = projectChooser.showSaveDialog(this);
			if( returnVal==JFileChooser.APPROVE_OPTION ) {
				return saveProject(projectChooser.getSelectedFile());
			}
			else {
				projectChooser.setSelectedFile(oldFile);
			}
		}
		return false;
	}

	/**
	 * Loads the standard project file from the image directory when the directory and the file
	 * exist; otherwise nothing happens.
	 */
	public void scanImageDirectory() {
		File dir = new File(settingsWindow.getDirectory());
		if( !dir.isDirectory() ) return;
		File projectFile = new File(dir,"milenix-settings.jap");
		if( projectFile.exists() ) {
			loadProject(projectFile);
		}
	}

	/*
	 * Returns keys (String) not matching between two property objects
	 */
	private Set getChangedKeys(Properties before, Properties after) {
		Set       changedKeys = new HashSet();

		if (before == null) {
			return changedKeys;
		}

		Iterator  it = before.keySet().iterator();

		while (it.hasNext()) {
			String    key = (String) it.next();

			if (!before.getProperty(key).equals(after.getProperty(key))) {
				changedKeys.add(key);
			}
		}

		return changedKeys;
	}

	/*
	 * Returns Properties object filtered from all settings based on keysToKeep Set
	 */
	private Properties filterProperties(Map allSettings, Set keysToKeep) {
		Properties  filtered = new Properties();
		Iterator    it = keysToKeep.iterator();

		while (it.hasNext()) {
			String    key = (String) it.next();

			if (allSettings.containsKey(key)) {
				filtered.put(key, allSettings.get(key));
			}
		}

		return filtered;
	}

	/**
	 * Applies layout specific hints from the skin layout file
	 */
	void applyHints() {
		// Thumbnail making is switched on in every case, even when hints are skipped.
		engine.setMakeThumbs(true);
		if (preferencesWindow.useLayoutHints.isSelected() && loadHints) {
			try {
				if (!loadingProject) {
					ui2Engine();
				}
				// Keys the user changed since the last hints were applied are dropped from
				// previousSettings, so restoring old values does not undo the user's edits.
				if (preferencesWindow.restorePreviousSettings.isSelected()
						&& previousSettings != null) {
					Set changedKeys = getChangedKeys(appliedHints,
							BeanBinder.getProperties(engine));
					Iterator it = changedKeys.iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						previousSettings.remove(key);
					}
					BeanBinder.setProperties(engine, previousSettings);
				}
				NameValue<SkinInfo> skin = (NameValue) mainSettingsPanel.skin
						.getSelectedItem();
				Properties hints = MileNixUtilities.loadHints(skin.name,
						engine.getStyle());
				// Before the new hints overwrite them, the engine's current values of the hinted
				// keys are kept for a later restore.
				if (preferencesWindow.restorePreviousSettings.isSelected()) {
					Properties allSettings = BeanBinder.getProperties(engine,
							false);
					previousSettings = filterProperties(allSettings,
							hints.keySet());
				}
				// Skin variables are cut down to the names listed in the skin's preserveVariables
				// property.
				engine.setSkinVariables(filterProperties(
						engine.getSkinVariables(),
						StringUtil.stringToSet(engine.getSkinProperties()
								.getProperty("preserveVariables", ""))));
				engine.setProperties(hints);
				appliedHints = hints;
			} catch (Exception ex) {
				statusBar.setText(ex.getMessage());
				Debug.showErrorDialog(this, ex);
			} finally {
				// While a project loads, the loader refreshes the UI itself.
				if (!loadingProject) {
					engine2UI();
				}
			}
		}
	}

	/**
	 * Renames the project directory
	 * 
	 * @param newName
	 *            the new directory name
	 * @return true if the rename was successful, false otherwise
	 * @throws IOException
	 */
	public boolean renameProjectDirectory(String newName) throws IOException {
		// Example: renaming Albums/Trip to Tour turns an image directory Albums/Trip/images into
		// Albums/Tour/images by replacing the old folder path inside the string; the output folder
		// is rewritten the same way.
		File oldImageDir = new File(settingsWindow.getDirectory());
		File oldProjectDir = getProjectDir();
		File projectDir = new File(oldProjectDir.getParentFile(), newName);
		// A failed rename returns false with nothing changed; listFiles returning null also counts
		// as failure.
		if (oldProjectDir.renameTo(projectDir)
				&& projectDir.listFiles() != null) {
			String directory = oldImageDir.getAbsolutePath();
			directory = directory.replace(oldProjectDir.getAbsolutePath(),
					projectDir.getAbsolutePath());
			settingsWindow.generalPanel.directory.setText(directory);
			String outputDirectory = settingsWindow.getOutputDirectory()
					.replace(oldProjectDir.getAbsolutePath(),
							projectDir.getAbsolutePath());
			settingsWindow.generalPanel.directory.repaint();
			settingsWindow.generalPanel.outputDirectory
					.setText(outputDirectory);
			File oldProjectFile = projectChooser.getSelectedFile();
			File projectFile = new File(projectDir, oldProjectFile.getName());
			projectChooser.setSelectedFile(projectFile);
			frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile,
					projectFile);
			setTitle();
			// The project file on disk gets the new paths and a cleared remote directory, and the
			// engine's remote directory is cleared to match.
			if (projectFile.exists()) {
				// Have to change the paths in the project file, if it exists
				Properties props = MileNixUtilities.importProject(projectFile);
				props.setProperty("directory", directory);
				props.setProperty("outputDirectory", outputDirectory);
				props.setProperty("remoteDirectory", "");
				engine.setRemoteDirectory("");
				try (FileOutputStream fos = new FileOutputStream(projectFile)) {
					props.store(fos, "mileNix Project");
				}
			}
			ui2Engine();
			initView();
			return true;
		}
		return false; // Renaming failed
	}

	/**
	 * Renames the image directory
	 * 
	 * @param newImageDirectoryName
	 *            the new directory name
	 * @return true
	 * @throws IOException
	 */
	public boolean renameImageDirectory(String newImageDirectoryName)
			throws IOException {
		// Compared before any field changes, since the output field is rewritten only when it
		// equals the image directory.
		boolean sameDir = settingsWindow.getDirectory().equals(
				settingsWindow.getOutputDirectory()); // Test for this before
														// renaming anything
		File currentImageDirectory = new File(settingsWindow.getDirectory());
		File newImageDirectory = new File(currentImageDirectory.getParent(),
				newImageDirectoryName);
		File currentProjectFile = projectChooser.getSelectedFile();
		File projectFile = currentProjectFile;
		// Only settings fields and the project file are updated here; this method does not rename
		// the folder on disk.
		settingsWindow.generalPanel.directory.setText(newImageDirectory
				.getAbsolutePath());
		settingsWindow.generalPanel.directory.repaint();
		if (sameDir) {
			settingsWindow.generalPanel.outputDirectory
					.setText(newImageDirectory.getAbsolutePath());
		}
		// A project file inside the image directory moves with it, so the selection and the recent
		// files list follow.
		if (currentProjectFile.getParentFile().equals(currentImageDirectory)) {
			projectFile = new File(newImageDirectory,
					currentProjectFile.getName());
			projectChooser.setSelectedFile(projectFile);
			frameMenus.fileMenuRecentFilesMenu.replaceFile(currentProjectFile,
					projectFile);
			setTitle();
		}
		if (projectFile.exists()) {
			// Have to change the paths in the project file, if it exists
			Properties props = MileNixUtilities.importProject(projectFile);
			props.setProperty("directory", newImageDirectory.getAbsolutePath());
			if (sameDir) {
				props.setProperty("outputDirectory",
						newImageDirectory.getAbsolutePath());
			}
			props.setProperty("remoteDirectory", "");
			engine.setRemoteDirectory("");
			try (FileOutputStream fos = new FileOutputStream(projectFile)) {
				props.store(fos, "mileNix Project");
			}
		}
		ui2Engine();
		return true;
	}

	/**
	 * Loads a project
	 * 
	 * @param projectFile
	 *            the file to load from
	 */
	public boolean loadProject(final File projectFile) {
		// Nulling the cached directory forces the next initView to rebuild the tree. Loading the
		// default project file skips the save question.
		editDirectory = null;
		if (!projectFile.equals(AlbumProject.defaultProjectFile)
				&& !askProjectSave(Msg.get("ui.openProjectMenu"))) {
			return false;
		}
		return doLoadProject(projectFile);
	}

	/**
	 * Loads a project without asking to save the current one. Also run again
	 * once a missing skin has been installed.
	 * 
	 * @param projectFile
	 *            the file to load from
	 */
	private boolean doLoadProject(final File projectFile) {
		// A load clears the free-license snapshot and the clean snapshot, stops skin loading and
		// counts as configuration work until the finally block.
		freeSettings = null;
		cleanProjectSettings = null;
		abortCurrentSkinLoading();
		configureCounter.workStarted();
		Properties props = null;
		boolean loaded = false;
		try {
			// The token keeps the wait cursor while the load runs and releases it when the block
			// ends.
			try (WaitCursor.WaitToken token = waitCursor.getToken()) {
				if (!projectFile.equals(AlbumProject.defaultProjectFile)) {
					Tracer.getInstance().trace("open project",
							AlbumProject.getName(projectFile));
				}
				loadingProject = true;
				firePropertyChange("projectLoading", null, null);
				setupNewEngine();
				// The file's properties go into the engine, with skin and user variables split out
				// of them.
				props = MileNixUtilities.importProject(projectFile);
				BeanBinder.setProperties(engine, props);
				engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
				engine.setUserVariables(MileNixUtilities.getUserVariables(props));
				File imageDirectory = new File(engine.getDirectory());
				// When the stored image directory is gone, the project file's own folder is used
				// instead.
				if (engine.getDirectory().length() > 0
						&& !projectFile
								.equals(AlbumProject.defaultProjectFile)
						&& !imageDirectory.exists()) {
					// The project file has been moved to the
					// imageDirectory,
					// keeping the old path, fixing things up
					engine.setDirectory(projectFile.getParentFile()
							.getAbsolutePath());
				}
				// Loading the default project file also restores the global configuration and the
				// preferences window.
				if (projectFile.equals(AlbumProject.defaultProjectFile)) {
					// Restore configuration
					BeanBinder.setProperties(Config.getConfig(), props);
					PropertyBinder.syncUI(props, preferencesWindow);
					BeanBinder.getProperties(Config.getConfig(),
							preferencesWindow);
				} else {
					frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
					projectChooser.setSelectedFile(projectFile);
					setTitle();
					statusBar.setText(Msg.get("ui.projectLoaded") + " "
							+ projectFile.getAbsolutePath());
				}
				// Files with a skin key are full projects whose saved values must win, so hints
				// are skipped; files without one let hints apply.
				if (!isJustPreferences(props)) {
					loadHints = false;
				}
				// A missing skin can be downloaded; after installation the whole load runs again.
				if (!engine.getSkinDir().exists()) {
					int answer = JOptionPane.showConfirmDialog(this,
							Msg.get("ui.missingSkin", engine.getSkin()),
							Msg.get("ui.missingSkinTitle"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE);
					if (answer == JOptionPane.YES_OPTION) {
						// Download missing skin
						SkinManager sm = new SkinManager();
						sm.installSkin(engine.getSkin(), new URL(
								MileNixSite.getInstance().getSkinDownloadUrl(
										engine.getSkin())), () -> {
											doLoadProject(projectFile);
										});
					}
				}
				if (!albumExplorer.isPreviewTabShowing()) {
					albumExplorer.setExplorerView();
				}
				// Removing before adding leaves exactly one registration, and a pending mark-clean
				// from an earlier load is cancelled.
				removePropertyChangeListener("skinLoaded", markAsCleanListener);
				if (markAsCleanFuture != null) {
					markAsCleanFuture.cancel(false);
					markAsCleanFuture = null;
				}
				addPropertyChangeListener("skinLoaded", markAsCleanListener);
				// The skin combo's action command marks this selection as coming from project
				// loading.
				mainSettingsPanel.skin
						.setActionCommand("comboBoxChangedDuringProjectLoading");
				mainSettingsPanel.setSelectedSkin(engine.getSkin());
				engine2UI();
				albumExplorer.selectRootFolderInTreeView();
				// Projects with notes and notes notification enabled show a tip whose link opens
				// the notes tab.
				if (engine.isNotifyNotes() && engine.getNotes().length() > 0) {
					JNotification n = new JNotification();
					n.setType(JNotification.Type.TIP);
					JHtmlBox box = new JHtmlBox(
							Msg.get("ui.projectHasNotes", "about:blank")) {
						@Override
						protected void linkActivated(HyperlinkEvent e) {
							// The link closes the notification first, then packs and shows the
							// settings window when hidden and switches to the notes tab.
							n.abortButton.doClick();
							if (!settingsWindow.isVisible()) {
								settingsWindow.pack();
								settingsWindow.setVisible(true);
							}
							settingsWindow.toFront();
							settingsWindow.buttonBarPane
									.show(settingsWindow.advancedPanel);
							settingsWindow.advancedPanel
									.setSelectedComponent(settingsWindow.notesPanel);
						}
					};
					n.setContent(box);
					n.setExpiration(10);
					showNotification(n);
				}
				if (settingsWindow.isUsingFormat(OutputFormat.WEBP)) {
					JNotification n = new JNotification(Msg.get("ui.webpWarning"), JNotification.Type.WARNING);
					n.setExpiration(8);
					showNotification(n);
				}
				// The loaded flag becomes true only when every step above finished; listeners then
				// hear PROJECT_LOADED_PROPERTY.
				loadingProject = false;
				firePropertyChange("projectLoaded", null, null);
				loaded = true;
			}
		} catch (IOException ex) {
			// On a read error the UI is refreshed from the fresh engine before the error is shown.
			engine2UI();
			setCursor(Cursor.getDefaultCursor());
			Debug.showErrorDialog(this, ex);
		} catch (HeadlessException | BeanBinderException t) {
			statusBar.setText(t.getMessage());
			setCursor(Cursor.getDefaultCursor());
			Debug.showErrorDialog(this, t);
		} finally {
			// The flags are restored on every path, including errors.
			loadHints = true;
			loadingProject = false;
			configureCounter.workDone();
		}
		return loaded;
	}

	public boolean isLoadingProject() {
		return loadingProject;
	}

	/**
	 * Returns the current project
	 * 
	 * @return the current project
	 */
	public AlbumProject getCurrentProject() {
		return albumExplorer.albumManager.getCurrentProject();
	}

	/**
	 * For a skin named Tiger this is Tiger-defaults.jap in the configuration folder.
	 */
	File getSkinDefaultsFile() {
		return new File(MiniConfig.getMiniConfig().configDir, engine.getSkin()
				+ "-defaults.jap");
	}

	void saveAsSkinDefault() {
		try {
			ui2Engine();
			ProjectSettings settings = getProjectSettings();
			File defaultsFile = getSkinDefaultsFile();
			// Project-specific keys are removed, so the defaults carry only general settings.
			removeProjectSpecific(settings.main);
			settings.save(defaultsFile);
			statusBar.setText(Msg.get("ui.skinDefaultsSaved",
					defaultsFile.getAbsolutePath()));
			JOptionPane.showMessageDialog(this,
					Msg.get("ui.skinDefaultsResetMessage"),
					Msg.get("ui.saveAsSkinDefault"),
					JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Saves a project
	 * 
	 * @param projectFile
	 *            the file to save to
	 */
	public boolean saveProject(File projectFile) {
		// A missing extension is appended: trip becomes trip.jap.
		String fileName = projectFile.getName();
		if (!fileName.endsWith(".jap")) {
			fileName += ".jap";
		}
		projectFile = new File(projectFile.getParentFile(), fileName);
		try {
			ui2Engine();
			AlbumProject ap = getCurrentProject();
			boolean defaultProject = projectFile.equals(AlbumProject.defaultProjectFile);
			if (!defaultProject) {
				// Set first, as an unset remote directory follows the project's name; one that
				// is the project's name is taken for unset, so a copy doesn't keep the original's
				if (engine.getRemoteDirectory().equals(ap.getName())) {
					engine.setRemoteDirectory(AccountProfile.VALUE_UNSET);
				}
				ap.setProjectFile(projectFile);
			}
			// The snapshot is taken before the default-project and folder adjustments below, which
			// change only the copy that gets saved.
			markAsClean();
			ProjectSettings settings = getProjectSettings();
			// The default project file also stores the configuration and preferences, without
			// directory or remote directory.
			if (defaultProject) {
				BeanBinder.getProperties(Config.getConfig(), settings.main);
				PropertyBinder.getProperties(preferencesWindow, settings.main);
				settings.main.remove("directory");
				settings.main.remove("remoteDirectory");
			} else {
				// A project file inside its image folder is marked to ignore the stored directory.
				if (projectFile.getParentFile().equals(
						new File(engine.getDirectory()))) {
					settings.main.put("ignoreDirectory", "true");
				}
				frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
				actions.saveProjectAction.setEnabled(true);
				projectChooser.setSelectedFile(projectFile);
				setTitle();
				albumExplorer.albumManager.setCurrentProject(ap);
				// With backups on, an existing file is first copied to a .bak beside it, for
				// example trip.jap.bak.
				if (preferencesWindow.backupProjects.isSelected()
						&& projectFile.exists()) {
					File backupFile = new File(projectFile.getParentFile(),
							projectFile.getName() + ".bak");
					IO.copyFile(projectFile, backupFile);
				}
			}
			settings.save(projectFile);
			statusBar.setText(Msg.get("ui.projectSaved") + " "
					+ projectFile.getAbsolutePath());
			return true;
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
			statusBar.setText(ex.getMessage());
		}
		return false;
	}

	private void importSettingsFromFile(File f) {
		try {
			importSettings(IO.readPropertyFile(f), f.getAbsolutePath());
		} catch (IOException ex) {
			Debug.showFriendlyErrorDialog(this, ex);
		}
	}

	// Returns true if fromPath is local or lies on the host of one of the
	// user's accounts
	private boolean isOwningAlbum(String fromPath) {
		try {
			if (!fromPath.startsWith("http:")
					&& !fromPath.startsWith("https:")) {
				// Assume it's a local file we are talking about here
				return true;
			}
			URL fromURL = new URL(fromPath);
			String fromHost = fromURL.getHost();
			AccountManager mgr = AccountManager.getInstance();
			Enumeration<AccountProfile> e = mgr.getAccounts().elements();
			while (e.hasMoreElements()) {
				AccountProfile ap = e.nextElement();
				try {
					URL u = new URL(ap.getWebRootURL());
					// Ownership holds when the address host equals the host of any account's web
					// root address; accounts with malformed addresses are skipped.
					if (fromHost.equals(u.getHost())) {
						return true;
					}
				} catch (MalformedURLException urlEx) {
					// Bad account url, skip this one
				}
			}
			return false;
		} catch (MalformedURLException e) {
			// Not really able to determine ownership, just return false
			return false;
		}
	}

	/**
	 * Drops the six keys that tie settings to one project's folders, account, remote location,
	 * address and notes.
	 */
	static void removeProjectSpecific(Properties props) {
		props.remove("directory");
		props.remove("outputDirectory");
		props.remove("accountProfileName");
		props.remove("remoteDirectory");
		props.remove("albumAddress");
		props.remove("notes");
	}

	/**
	 * Imports settings from a properties source, leaving project-specific keys out. The given
	 * skin, if any, goes into the engine before ownership is checked, so the skin's own
	 * preventCopy list is used.
	 */
	private void importSettings(Properties props, String fromPath) {
		removeProjectSpecific(props);
		String newSkin = props.getProperty("skin");
		if (newSkin != null) {
			engine.setSkin(newSkin);
		}
		/*
		 * If importing from an album not owned by the user, remove a number
		 * of skin properties which are unlikely to be wanted
		 */
		if (!isOwningAlbum(fromPath)) {
			SkinProperties sp = engine.getSkinProperties();
			String preventCopy = sp
					.getProperty(
							"preventCopy",
							"backgroundImageName,logoName,customLink,customLinkText,watermark,googleSiteID,facebookAppId,fotomotoID,shopId,uploadPath,header,footer,headHook,bodyHook,playlist,debugMode,debugVars");
			// The list splits at commas with any spaces around them: logoName , header,footer
			// gives logoName, header and footer, each removed under its skin. prefix.
			for (String v : preventCopy.split(" *,\\ *")) {
				props.remove("skin." + v);
			}
		}
		BeanBinder.setProperties(engine, props);
		engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
		engine.setUserVariables(MileNixUtilities.getUserVariables(props));
		try {
			// Hints stay off while the skin is selected, so imported values are not overwritten.
			loadHints = false;
			loadingProject = true;
			mainSettingsPanel.setSelectedSkin(engine.getSkin());
		} finally {
			loadHints = true;
			loadingProject = false;
		}
		// With a missing skin the download is offered; after installation the UI refresh and
		// status message run in the callback, so the method returns early here.
		if (!engine.getSkinDir().exists()) {
			int answer = JOptionPane.showConfirmDialog(this,
					Msg.get("ui.missingSkin", engine.getSkin()),
					Msg.get("ui.missingSkinTitle"),
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
			if (answer == JOptionPane.YES_OPTION) {
				// Download missing skin
				SkinManager sm = new SkinManager();
				try {
					String skin = engine.getSkin();
					sm.installSkin(skin, new URL(MileNixSite.getInstance()
							.getSkinDownloadUrl(skin)),
							() -> {
								engine2UI();
								statusBar.setText(Msg.get("ui.importSettingsDone",
										fromPath));
							});
				} catch (MalformedURLException ex) {
					Debug.showErrorDialog(this, ex);
				}
				return;
			}
		}
		engine2UI(true);
		statusBar.setText(Msg.get("ui.importSettingsDone", fromPath));
	}

	/**
	 * Returns the name of the project
	 * 
	 * @return the name of the project
	 */
	public String getProjectName() {
		File projectFile = projectChooser.getSelectedFile();
		return (projectFile != null) ? IO.webSafe(projectFile.getParentFile().getName()) : "";
	}

	/**
	 * Returns the project dir
	 * 
	 * @return the project dir (null if no project dir exists)
	 */
	public File getProjectDir() {
		// Null while no project file is selected, or when the chooser does not exist yet.
		File projectFile = (projectChooser != null) ? projectChooser
				.getSelectedFile() : null;
		return (projectFile != null) ? projectFile.getParentFile() : null;
	}

	public ProjectSettings getProjectSettings() {
		return new ProjectSettings(engine);
	}

	public void engine2UI() {
		engine2UI(false);
	}

	/**
	 * Copies engine values into the controls, the user variables table, the video parameters and
	 * the skin UI, then rebuilds the view and updates enablement.
	 */
	void engine2UI(boolean quick) {
		try {
			if (quick) {
				// In quick mode the skin selection listener is detached while the model is read,
				// so setting the skin combo does not start a skin load.
				mainSettingsPanel.skin
						.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
			}
			settingsWindow.userVariablesTable.clear();
			// A TreeMap sorts the user variables by name for the table.
			Map<String, Object> vars = new TreeMap<String, Object>(
					engine.getUserVariables());
			settingsWindow.userVariablesTable.putAll(vars);
			binder.readModel(engine);
			if (quick) {
				mainSettingsPanel.skin
						.addActionListener(mainSettingsPanel.skinSelectedActionListener);
			}
			settingsWindow.videosPanel.videoParametersTable.setData(engine
					.getVideoParameters());
			// User variables are synced into the skin UI first and skin variables second, so a
			// skin variable wins where both share a name.
			Object ui = getSkinUI();
			if (ui instanceof JComponentHolder) {
				JComponentHolder skinUI = (JComponentHolder) ui;
				PropertyBinder.syncUI(new HashMap<String, Object>(vars), skinUI);
				PropertyBinder.syncUI(engine.getSkinVariables(), skinUI);
			} else if (ui instanceof Parent) {
				FXBinder.syncUI(vars, (Parent) ui);
				FXBinder.syncUI(engine.getSkinVariables(), (Parent) ui);
			}
			initView();
			fixUIdisabling();
			repaint();
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
			statusBar.setText(ex.getMessage());
		}
	}

	/**
	 * Applies the UI to the engine. A changed output folder may be moved after asking, listeners
	 * hear of changed settings, and visibility or password changes produce a reminder.
	 */
	void applySettings() {
		boolean oldVisibleOnProfiePage = engine.isVisibleOnProfilePage();
		String oldWebPassword = engine.getWebPassword();
		File oldOutputDirectory = engine.getOutputDir();
		ui2Engine(); // Update engine with current settings
		File outputDirectory = engine.getOutputDir();
		// The question is asked only when the output folder changed and the old one exists.
		if (!outputDirectory.equals(oldOutputDirectory)
				&& oldOutputDirectory.exists()) {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get(
					"ui.outputDirectoryChangedPrompt",
					outputDirectory.getAbsolutePath()), Msg
					.get("ui.outputDirectoryChangedTitle"),
					JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				boolean success = oldOutputDirectory.renameTo(outputDirectory);
				// When the rename fails and the destination exists, it is deleted and the rename
				// retried; File.delete removes only files or empty folders.
				if (!success && outputDirectory.exists()) {
					outputDirectory.delete();
					success = oldOutputDirectory.renameTo(outputDirectory);
				}
				if (success) {
					directorySelected();
					statusBar.setText(Msg.get("ui.albumMoved",
							outputDirectory.getAbsolutePath()));
				}
			}
		}
		// Visibility and web password changes take effect only after an upload, so the user is
		// reminded.
		if (oldVisibleOnProfiePage != engine.isVisibleOnProfilePage()
				|| !oldWebPassword.equals(engine.getWebPassword())) {
			// Remind the user that these changes won't be done unless he uploads
			messageBox(Msg.get("ui.changesAppliedOnUpload"),
					Msg.get("ui.shareOnMilenixNet"));
		}
		// Notify listeners if the settings have changed
		if (previousProjectSettings != null) {
			try {
				ProjectSettings currentSettings = getProjectSettings();
				if (!currentSettings.unionEquals(previousProjectSettings)) {
					firePropertyChange("settings", false, true);
				}
				previousProjectSettings = currentSettings;
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Copies the UI into the current engine and refreshes the change status indicator.
	 */
	@Override
	public void ui2Engine() throws BeanBinderException {
		ui2Engine(engine);
		changeStatus.refresh();
	}

	/**
	 * Without a valid license the captured free settings are applied; otherwise the skin UI's
	 * values replace the engine's skin variables, and without a skin UI they are left alone.
	 */
	public void skinUI2Engine(AlbumBean engine) {
		if (!context.getLicenseManager().isLicenseValid() && freeSettings != null) {
			BeanBinder.setProperties(engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		} else {
			Map vars = getSkinUIVariables();
			if (vars != null) {
				engine.setSkinVariables(vars);
			}
		}
	}

	/**
	 * Reads the skin UI as a map: Swing holders through PropertyBinder, JavaFX roots through
	 * FXBinder, null otherwise.
	 */
	@SuppressWarnings("unchecked")
	public Map getSkinUIVariables() {
		Object ui = getSkinUI();
		if (ui instanceof JComponentHolder) {
			Map props = PropertyBinder.getProperties((JComponentHolder) ui);
			return props;
		} else if (ui instanceof Parent) {
			return FXBinder.getMap((Parent) ui);
		} else {
			return null;
		}
	}

	/**
	 * Without a valid license only directory, output directory, skin and style come from the
	 * controls and the rest from freeSettings. Both paths then save the editor state and apply the
	 * preferences window last, so its values win.
	 */
	public void ui2Engine(AlbumBean engine) throws BeanBinderException {
		if (!context.getLicenseManager().isLicenseValid() && freeSettings != null) {
			freeSettings.main.put("directory", settingsWindow.generalPanel.directory.getText());
			freeSettings.main.put("outputDirectory", settingsWindow.generalPanel.outputDirectory.getText());
			freeSettings.main.put("skin", mainSettingsPanel.getSelectedSkin());
			String style = mainSettingsPanel.getSelectedStyle();
			if (style != null)
				freeSettings.main.put("style", style);
			BeanBinder.setProperties(engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		}
		else {
			binder.writeModel(engine);
			skinUI2Engine(engine);
			engine.setUserVariables(settingsWindow.userVariablesTable.getMap());
			if (settingsWindow.videosPanel.videoParametersTable.isEnabled())
				engine.setVideoParameters(settingsWindow.videosPanel.videoParametersTable.getData());
		}
		albumExplorer.editor.saveState();
		BeanBinder.setProperties(engine, preferencesWindow);
	}

    /**
     * Save and duplicate need a project file; the directory-dependent actions are updated next.
     */
    public void fixUIdisabling() {
        actions.saveProjectAction.setEnabled(projectChooser.getSelectedFile() != null);
        actions.duplicateProjectAction.setEnabled(projectChooser.getSelectedFile() != null);
        directorySelected();
    }


    /**
     * selected needs both image and output directories; ready also needs no build in progress.
     * Viewing needs output files, phone preview also needs server-based preview, and building or
     * publishing are also blocked while the browser panel rebuilds.
     */
    void directorySelected() {
        boolean selected = settingsWindow.getDirectory().length() > 0 &&
        (settingsWindow.getOutputDirectory().length() > 0);
        boolean ready = selected && !engine.isMakingAlbum();
        shareWindow.setShareCurrentEnabled(ready);
        albumExplorer.albumManager.infoAction.setEnabled(ready);
        actions.makeAction.setEnabled(ready && !albumExplorer.browserPanel.isRebuilding());
        actions.makeInBackgroundAction.setEnabled(ready);
        actions.makeAndUploadInBackgroundAction.setEnabled(ready);
        actions.uploadInBackgroundAction.setEnabled(ready);
        actions.forceRebuildAction.setEnabled(ready);
        actions.makeTestAction.setEnabled(ready);
        actions.embedAlbumAction.setEnabled(ready);
        albumExplorer.reviewModeAction.setEnabled(ready);

        boolean hasFiles = albumDirHasFiles();
        actions.viewAlbumAction.setEnabled(selected && hasFiles);
        actions.phonePreviewerAction.setEnabled(selected && hasFiles && Config.getConfig().isServerBasedPreview());
        actions.publishAction.setEnabled(ready && hasFiles && !albumExplorer.browserPanel.isRebuilding());
    }

    /**
     * A relative output path is resolved against the image directory: output album with directory
     * photos/trip gives photos/trip/album. The result is true only when that folder exists and
     * holds at least one file the upload filter accepts.
     */
    private boolean albumDirHasFiles() {
        File dir = new File(settingsWindow.getOutputDirectory());
        if (!dir.isAbsolute())
            dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles(new UploadBean.UploadFileFilter());
            return files.length > 0;
        }
        return false;
    }

    public AlbumObject getRoot() {
        return albumExplorer.getRootFolder();
    }

	/**
	 * Rebuilds the album tree only when the image directory differs from the cached one.
	 */
	public void initView() {
		File f = new File(settingsWindow.getDirectory());
		if (editDirectory == null || !editDirectory.equals(f)) {
			editDirectory = f;
			// The file filter is created once per factory, with the engine's resource folder taken
			// off its ignored folders so that folder appears in the tree.
			AlbumObjectFactory factory = new AlbumObjectFactory(engine) {
				@Override
				public AlbumFileFilter getFileFilter() {
					if (fileFilter == null) {
						fileFilter = new AlbumFileFilter(engine);
						String resName = engine.getResourceDirectory();
						fileFilter.getIgnoreDirs().remove(resName);
					}
					return fileFilter;
				}

                @Override
                public boolean isCacheThumbnails() {
                    return Config.getConfig().isCacheThumbnails();
                }
			};
			factory.setUndoNotifier(undoHandler);
			context.setAlbumObjectfactory(factory);
			AlbumObject root = factory.createInstance(f);
			albumExplorer.getRootFolder();
			albumExplorer.setRootFolder(root);
			albumExplorer.viewFolder(root);
			// Undo history refers to the old tree, so it is discarded.
			undoHandler.discardAllEdits();
			actions.updateCollaborationActions();
			firePropertyChange("rootFolder", null, root);
			projectLoadedProperty.set(root != null && root.getChildren(false) != null);
		}
	}	

	/**
	 * Runs on a daemon thread. A newer client version offers the upgrade page, saying whether the
	 * update is free for the license, and exits on yes. A current version gets a message only on a
	 * manual check; errors are shown only on a manual check.
	 */
	void checkForUpdates(final boolean onStartup) {
		updateCheckerThread = new Thread("UpdateChecker") {
			public void run() {
				String padVersion;
				try {
    			    statusBar.pushText(Msg.get("ui.updateCheckInfo"));
		            padVersion = MileNixSite.getTrueInstance().getClientVersion();
		            if (new VersionNumber(padVersion).compareTo(new VersionNumber(AlbumBean.getInternalVersion())) > 0) {
						LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixContext.getInstance().getLicenseManager();
						String msg = Msg.get("ui.newUpdateAvailable", padVersion, mgr.isLicenseValidFor(padVersion)?Msg.get("ui.freeUpdate"):Msg.get("ui.updateNotFree"));
						int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdatesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
						if (answer == JOptionPane.YES_OPTION) {
							String uic = "";
							// A licensed user's code is appended to the upgrade address when
							// present.
							if (mgr.isLicenseValid() && mgr.getUIC() != null)
								uic = "&uic=" + mgr.getUIC();
							BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl() + "?utm_source=client&utm_medium=yesButton&utm_campaign=checkForUpdatesDialog" + uic);
							doExit();
						}
		            }
		            else if (!onStartup) {
						String msg = Msg.get("ui.versionIsCurrentInfo");
						JOptionPane.showMessageDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdates"), JOptionPane.INFORMATION_MESSAGE);
                    }
				}
				catch (HeadlessException | IOException | ElementException ex) {
                    if (!onStartup) {
                        ex.printStackTrace(System.err);
						JOptionPane.showMessageDialog(MileNixFrame.this, ex.toString(), Msg.get("ui.checkForUpdatesTitle"), JOptionPane.ERROR_MESSAGE);
					}
				}
				finally {
					// The status text pushed at the start is popped on every path.
					statusBar.popText(Msg.get("ui.updateCheckInfo"));
				}
			}
		};
		updateCheckerThread.setDaemon(true);
		updateCheckerThread.start();
	}

	/**
	 * Prepare a window and position it relative to the frame
	 *
	 * @param win Window to prepare
	 */
	void prepareWindow(Window win) {
		// A showing window is only brought forward; otherwise it is packed, clamped to the screen
		// and centered on the frame.
		if (win.isShowing())
			win.toFront();
		else {
			win.pack();
			Dimension windowPreferedSize = win.getPreferredSize();
            GraphicsConfiguration gc = this.getGraphicsConfiguration();
            Rectangle sb = gc.getBounds();
            // On the default screen the usable area leaves out taskbars: a preferred 1400x1000
            // window on a 1280x800 usable area gets 1280x800.
            if (gc.getDevice() == GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice())
                sb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension assignedSize = min(windowPreferedSize, sb.getSize());
			win.setSize(assignedSize);
			win.setLocationRelativeTo(this);
		}
	}

	public void show(Window win) {
		prepareWindow(win);
		win.setVisible(true);
	}

	/**
	 * Center a component within boundaries of a specified reference component
	 *
	 * @param comp The component to center
	 * @param ref The reference component
	 */
	public static void centerRelativeTo(java.awt.Component comp, java.awt.Component ref) {
		// Centers comp on ref in screen coordinates: 200x100 over a 600x400 ref at 100,100 is
		// placed at 300,250.
		Point refLoc = ref.getLocationOnScreen();
		Dimension refSize = ref.getSize();
		Dimension compSize = comp.getSize();
		int xpos = (refSize.width - compSize.width) / 2 + refLoc.x;
		int ypos = (refSize.height - compSize.height) / 2 + refLoc.y;
		comp.setLocation(xpos, ypos);
	}

	/**
	 * Takes the smaller width and the smaller height separately: 1400x600 and 1280x800 give
	 * 1280x600.
	 */
	private Dimension min(Dimension d1, Dimension d2) {
		int grow1 = d1.width < d2.width ? d1.width : d2.width;
		int grow2 = d1.height < d2.height ? d1.height : d2.height;
		return new Dimension(grow1, grow2);
	}

	public AlbumBean getEngine() {
		return engine;
	}

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	@Override
	public Object getSkinUI() {
		// Returns null before the settings window exists. A JavaFX skin UI is returned as its
		// scene's root, or null without a scene; a Swing skin UI is returned as held.
		if (settingsWindow == null)
			return null;
		if (settingsWindow.skinUIHolder.skinUI instanceof JFXPanel) {
			JFXPanel jfxPanel = (JFXPanel) settingsWindow.skinUIHolder.skinUI;
			return (jfxPanel.getScene() != null)?jfxPanel.getScene().getRoot():null;
		}
		else
			return settingsWindow.skinUIHolder.skinUI;
	}

	public boolean isExitOnClose() {
		return exitOnClose;
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}

	public void addFiles(List<File> files) {
		albumExplorer.explorer.handleFileAdd(files);
	}

	/**
	 * Property sets without a skin key hold only preferences.
	 */
	private static boolean isJustPreferences(Properties props) {
		return !props.containsKey("skin");
	}

	void setPreviousProjectSettings(ProjectSettings projectSettings) {
		previousProjectSettings = projectSettings;
	}

    private void showBrowserErrorMessage() {
        JOptionPane.showMessageDialog(this, Msg.get("browser.notWorking"), Msg.get("browser.notWorkingTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A malformed address is reported with the address text itself.
     */
    public void openInBrowser(String urlString) {
        try {
            openInBrowser(new URL(urlString), null);
        }
        catch (MalformedURLException ex) {
            Debug.showErrorDialog(this, new MalformedURLException(urlString));
        }
    }

	public void openInBrowser(String urlString, Boolean useInternal) {
		try {
			openInBrowser(new URL(urlString), useInternal);
		}
		catch (MalformedURLException ex) {
			Debug.showErrorDialog(this, new MalformedURLException(urlString));
		}
	}

    public void openInBrowser(URL url, Boolean useInternal) {
        openInBrowser(getCurrentProject(), url, useInternal);
    }

    void openInBrowser(AlbumProject ap, URL url, Boolean useInternal) {
        openInBrowser(ap, url, useInternal, 0);
    }

    /**
     * Picks the address and the viewer. A local file may become a preview-server address, or a
     * local web server address when the file lies under the web folder. Shift opens the phone
     * previewer, internal mode opens the built-in browser, and otherwise the system browser opens
     * it.
     */
    void openInBrowser(AlbumProject ap, URL url, Boolean useInternal, int modifiers) {
		boolean fileURL = url.getProtocol().equals("file");
		if (fileURL && Config.getConfig().isServerBasedPreview()) {
            try {
                url = prepareServerBasedPreview(ap, new File(url.toURI()));
                fileURL = false;
            }
            catch (Exception ex) {
                Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
		}
		// With web folder srv/www and file srv/www/trip/index.html the relative path
		// trip/index.html is appended to the local server address; a file outside the web folder
		// starts with ../ and stays a file address.
		if (fileURL && Config.getConfig().getLocalServerURL().length() > 0) { // local web server configured?
			try {
				File f = new File(url.toURI());
				String relPath = IO.relativePath(f, new File(Config.getConfig().getWebDirectory()));
				if (!relPath.startsWith("../")) { // webDirectory is parent of the file being viewed?
					url = new URL(IO.combinePaths(Config.getConfig().getLocalServerURL(), relPath));
					fileURL = false;
				}
			}
			catch (Exception ex) {
				Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		try {
			// Without an explicit choice the configured preview mode decides.
			if (useInternal == null)
                useInternal = (Config.getConfig().getPreviewMode() != Config.PreviewMode.external);
            if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
                if (url.getProtocol().startsWith("http"))
                    JPhonePreviewer.showDialog(this, this, url);
                else {
                    Toolkit.getDefaultToolkit().beep();
                    JOptionPane.showMessageDialog(this, Msg.get("ui.activateEmbeddedWebServer"), Msg.get("ui.phonePreviewer"), JOptionPane.INFORMATION_MESSAGE);
                }
            }
			else if (useInternal) {
				Preferences prefs = Preferences.userNodeForPackage(WebBrowser.class);
				long now = System.currentTimeMillis();
				// 90 x 24 x 3600 x 1000 = 7,776,000,000 ms, three months: an older evaluation
				// start is reset to now along with the preview counter. Use is traced once, after
				// 5 or more previews and more than 30 days since the start; the trace callback
				// sets the reported flag.
				if (now - prefs.getLong("evaluationStart", 0L) > 90 * 24 * 3600 * 1000L) { // three months
					prefs.putLong("evaluationStart", now);
					UsageCounters.reset("internalPreviews");
				}
				long evStart = prefs.getLong("evaluationStart", now);
				Tracer.getInstance().trace("integrated browser use");
				if (UsageCounters.increase("internalPreviews") >= 5 && !prefs.getBoolean("browserUseReported", false) && now - evStart > 30 * 24 * 3600 * 1000L)
					Tracer.getInstance().trace("licensed browser use", () -> prefs.putBoolean("browserUseReported", true)); // only after one month
				try {
                    openWithInternalBrowser(url, fileURL);
                }
                catch (RuntimeException | Error | IOException error) {
                    showBrowserErrorMessage();
				    Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, error);
				    if (fileURL)
				        openLocalWithBrowserLauncher(new File(url.toURI()));
				    else
				        openWithBrowserLauncher(url);
                }
			}
			else {
				Tracer.getInstance().trace("preview album", "previewMode:external");
				if (fileURL)
					openLocalWithBrowserLauncher(new File(url.toURI()));
				else
					openWithBrowserLauncher(url);
			}
		}
		catch (URISyntaxException ex) {
			throw new RuntimeException(ex); // should not happen
		}
	}

	private void openWithInternalBrowser(URL url, boolean local) throws IOException {
        // Local files always open; remote ones open when the response code is below 401, so 200
        // and 302 pass while 401 and 404 show an error.
        if (local || URLChecker.getResponseCode(url) < 401) {
			JToggleButton tb = (JToggleButton) albumExplorer.previewAction.getValue("toggleButton");
			if (tb != null)
				tb.setSelected(true);
			albumExplorer.showPreview();
			albumExplorer.browserPanel.openURL(url);
		}
		else
            JOptionPane.showMessageDialog(this, Msg.get("browser.URLnotWorking"), Msg.get("browser.URLnotWorking"), JOptionPane.ERROR_MESSAGE);
	}

	private void openWithBrowserLauncher(URL url) {
		try {
			BrowserLauncher.openURL(url.toExternalForm());
		}
		catch (IOException ex) {
			Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private void openLocalWithBrowserLauncher(File indexFile) {
		try {
			BrowserLauncher.openLocal(indexFile);
		}
		catch (IOException ex) {
			System.err.println(ex);
			statusBar.setText(ex.getMessage());
		}
	}

    /**
     * Joins the output folder, resolved against the image folder when relative, with index name
     * and extension: index and .html in photos/trip/album give photos/trip/album/index.html.
     */
    public File getIndexFile() {
        File dir = new File(settingsWindow.getOutputDirectory());
        if (!dir.isAbsolute())
            dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
        File rootDir = dir;
        File indexFile = new File(dir, settingsWindow.indexPageName.getText() + settingsWindow.pageExtension.getText());
        return indexFile;
    }

    /**
     * When the index page is missing and the user agrees, a test build starts and a one-shot
     * listener opens the page after it finishes; declining returns to the explorer view and false.
     */
    public boolean indexFileExists() {
        if (!getIndexFile().exists()) {
            int answer = JOptionPane.showConfirmDialog(this,
                                                       Msg.get("ui.albumNotFoundInfo"),
                                                       Msg.get("ui.preview"),
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.INFORMATION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION)  {
                albumExplorer.setExplorerView();
                return false;
            }
            addMileNixListener(new MileNixAdapter() {
                @Override
                public void albumCreationFinished(MileNixEvent e) {
					try {
						openWithInternalBrowser(getIndexFile().toURI().toURL(), true);
					}
					catch (IOException ex) {
						Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
					}
					progressDialog.dispose();
                    removeMileNixListener(this);
                }
            });
            actions.makeTestAction.actionPerformed(null);
            return true;
        }
        return true;
	}

	/**
	 * With the screen menu bar property set, Exit, Preferences and About are left out of the
	 * menus.
	 */
	private static boolean isScreenMenuBar() {
		return Boolean.valueOf(System.getProperty("apple.laf.useScreenMenuBar", "false"));
    }

	/**
	 * Points the project at newName.jap in the same folder and updates chooser, recent files and
	 * title; this method does not rename the file on disk.
	 */
	void setProjectName(String newName) {
		AlbumProject ap = getCurrentProject();
        File oldProjectFile = ap.getProjectFile();
		File newProjectFile = new File(ap.getProjectFile().getParentFile(), newName + ".jap");
		ap.setProjectFile(newProjectFile);
		albumExplorer.albumManager.setCurrentProject(ap);
		projectChooser.setSelectedFile(newProjectFile);
        frameMenus.fileMenuRecentFilesMenu.replaceFile(oldProjectFile, newProjectFile);
		setTitle();
    }

    public URL prepareServerBasedPreview(File indexFile) throws Exception {
        return prepareServerBasedPreview(getCurrentProject(), indexFile);
    }

    /**
     * Serves the index page's folder under a share named after the project, starting the server on
     * the configured port when it is not running; an unparsable port leaves the server's port as
     * it was. Project Trip gives a URL path of /Trip/index.html, encoded.
     */
    private URL prepareServerBasedPreview(AlbumProject ap, File indexFile) throws Exception {
        Set<Share> shares = previewServer.getShares();
        String shareName = "/" + ap.getName();
        Share previewShare = new Share(indexFile.getParent(), shareName, true);
        // Removing before adding replaces an equal share already registered.
        shares.remove(previewShare);
        shares.add(previewShare);
        previewServer.setShares(shares, "no-cache,must-revalidate");
        if (!previewServer.isRunning()) {
            try {
                int port = Integer.parseInt(Config.getConfig().getPreviewServerPort());
                previewServer.setPort(port);
            }
            catch (NumberFormatException e) {}
            previewServer.start();
        }
        String indexPath = shareName;
        indexPath = IO.combinePaths(indexPath, indexFile.getName());
        return new URL("http",
                previewServer.getHost() != null ? previewServer.getHost() : NetUtil.getLocalHostAddress(),
                        previewServer.getPort(),
                        IO.urlEncode(indexPath));
    }

	/**
	 * Builds the main menu bar from frame and explorer actions and swaps it between the default
	 * menus and the image editor's menus.
	 */
	public class MileNixFrameMenus {
		final JMenuBar mainMenuBar = new JMenuBar();
		@Text("ui.fileMenu")
		final JMenu fileMenu = new JMenu();
		@Text("ui.recentProjectsMenu")
		final JFileListMenu fileMenuRecentFilesMenu = new JFileListMenu(RecentProjectFiles.getInstance());
		@Text("ui.import")
		final JMenu importMenu = new JMenu();
		@Text("ui.edit")
		final JMenu editMenu = new JMenu();
		@Text("ui.view")
		final JMenu viewMenu = new JMenu();
		/**
		 * These initializers dereference albumExplorer, so albumExplorer must be assigned before a
		 * MileNixFrameMenus is constructed, or construction fails with a NullPointerException.
		 */
		final JMenuItem viewMenuAddressBarItem = new JCheckBoxMenuItem(albumExplorer.addressBarAction);
		final JMenuItem viewMenuFilterBarItem = new JCheckBoxMenuItem(MappedAction.noIcon(albumExplorer.filterBarAction));
		final JMenuItem viewMenuFolderPropertiesItem = new JCheckBoxMenuItem(MappedAction.noIcon(albumExplorer.folderPropertiesAction));
		final JMenuItem viewMenuHideExcludedItem = new JCheckBoxMenuItem(albumExplorer.hideExcludedAction);
		@Text("ui.labelType")
		final JMenu viewMenuLabelTypeSubMenu = new JMenu();
		@Text("ui.zoom")
		final JMenu viewMenuZoomSubMenu = new JMenu();
		@Text("ui.views")
		final JMenu viewMenuViewsSubMenu = new JMenu();
		@Text("edit.ordering")
		final JMenu viewMenuOrderBySubMenu = new JMenu();
		@Text("edit.folderOrdering")
		final JMenu viewMenuOrderFoldersBySubMenu = new JMenu();
		@Text("edit.organize")
		final JMenu organizeMenu = new JMenu();
		@Text("ui.albumMenu")
		final JMenu albumMenu = new JMenu();
		@Text("ui.toolsMenu")
		final JMenu toolsMenu = new JMenu();
		@Text("ui.openDirectoriesMenu")
		final JMenu openDirectoriesMenu = new JMenu();
		@Text("ui.externalToolsMenu")
		final JMenu toolsMenuExternalToolsSubMenu = new JExternalToolsMenu(MileNixFrame.this);
		@Text("ui.helpMenu")
		final JMenu helpMenu = new JMenu();
		final JMenuItem helpMenuActivateLicenseMenuItem = new JMenuItem();
		@Text("ui.edit")
		final JMenu editModeEditMenu = new JMenu();
		@Text("edit.filtersHeading")
		public final JMenu imageToolsMenu = new JMenu();
		@Text("ui.effectsPanel")
		public final JMenu imageEffectsMenu = new JMenu();

		/**
		 * Both lists keep File first and Album, Tools and Help last; the middle menus differ.
		 */
		private final List<JMenu> editMenus = List.of(fileMenu, editModeEditMenu, imageToolsMenu, imageEffectsMenu, albumMenu, toolsMenu, helpMenu);
		private final List<JMenu> defaultMenus = List.of(fileMenu, editMenu, viewMenu, organizeMenu, albumMenu, toolsMenu, helpMenu);

		/**
		 * Returns a cid query parameter for the signed in user, or an empty string if nobody is signed in.
		 */
		private String attemptSignIn() {
			SignInManager mgr = SignInManager.getInstance();
			if (mgr.isSignedIn()) {
				return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
			}
			return "";
		}

		/**
		 * Registers translation, loads recent projects through loadProject so the save question is
		 * asked, and points the license item at detach or activate depending on whether a user id
		 * other than -1 is known.
		 */
		MileNixFrameMenus() {
			Msg.maintainTranslated(this);
			fileMenuRecentFilesMenu.addFileListMenuListener(e -> {
				JFileMenuItem item = (JFileMenuItem) e.getSource();
				loadProject(item.getFullPath());
			});
			LicenseManager mgr = context.getLicenseManager();
			mgr.addPropertyChangeListener("identified", evt -> helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction));
			helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);
			buildMenu();
			albumExplorer.editor.initMenus(editModeEditMenu, imageToolsMenu, imageEffectsMenu);
			// Only changes that enter or leave the editor card rebuild the bar, under its tree
			// lock, then revalidate and repaint it.
			albumExplorer.viewPanel.addPropertyChangeListener("selectedCard", pce -> {
				if (pce.getOldValue() == albumExplorer.editor || pce.getNewValue() == albumExplorer.editor) {
					synchronized (mainMenuBar.getTreeLock()) {
						mainMenuBar.removeAll();
						if (pce.getNewValue() == albumExplorer.editor) {
							for (JMenu m : editMenus)
								mainMenuBar.add(m);
						} else {
							for (JMenu m : defaultMenus)
								mainMenuBar.add(m);
						}
					}
					mainMenuBar.revalidate();
					mainMenuBar.repaint();
				}
			});
		}

		/**
		 * Fills each menu from shared actions, many wrapped in MenuAction; the Exit, Preferences
		 * and About entries depend on isScreenMenuBar.
		 */
		private void buildMenu() {
			fileMenu.add(actions.newProjectAction);
			fileMenu.addSeparator();
			fileMenu.add(new JMenuItem(actions.projectGalleryAction));
			fileMenu.add(new JMenuItem(actions.openProjectAction));
			fileMenu.add(fileMenuRecentFilesMenu);
			fileMenu.add(importMenu);
			importMenu.add(actions.importSettingsAction);
			importMenu.add(actions.importPublishedSettingsAction);
			importMenu.add(actions.importDefaultSettingsAction);
			importMenu.addSeparator();
			importMenu.add(actions.importLocalAlbum);
			importMenu.add(actions.importPublishedAlbum);

			fileMenu.add(actions.closeProjectAction);
			fileMenu.addSeparator();
			fileMenu.add(actions.saveProjectAction);
			fileMenu.add(actions.saveProjectAsAction);
			fileMenu.add(actions.duplicateProjectAction);
			fileMenu.addSeparator();
			fileMenu.add(actions.backupProjectsAction);
			fileMenu.add(actions.restoreProjectsAction);
			fileMenu.addSeparator();
			fileMenu.add(actions.saveAsDefaultAction);
			fileMenu.add(actions.saveAsSkinDefaultAction);
			fileMenu.addSeparator();
			fileMenu.add(new JMenuItem(new MenuAction(albumExplorer.printAction)));
			if (!isScreenMenuBar()) {
				fileMenu.addSeparator();
				fileMenu.add(actions.exitAction);
			}

			editMenu.add(new MenuAction(undoHandler.getUndoAction()));
			editMenu.add(new MenuAction(undoHandler.getRedoAction()));
			editMenu.addSeparator();
			editMenu.add(new MenuAction(albumExplorer.addAction));
			editMenu.add(new MenuAction(albumExplorer.excludeSelectedAction));
			editMenu.addSeparator();
			editMenu.add(new MenuAction(albumExplorer.cutAction));
			editMenu.add(new MenuAction(albumExplorer.copyAction));
			editMenu.add(new MenuAction(albumExplorer.pasteAction));
			editMenu.addSeparator();
			editMenu.add(albumExplorer.selectAllAction);
			editMenu.add(albumExplorer.selectExcludedAction);
			editMenu.add(albumExplorer.invertSelectionAction);

			// Sharing the explorer's menu item models keeps both check marks in step.
			viewMenuAddressBarItem.setModel(albumExplorer.addressBarMenuItem.getModel());
			viewMenu.add(viewMenuAddressBarItem);
			viewMenu.add(viewMenuFilterBarItem);
			viewMenu.add(viewMenuFolderPropertiesItem);
			viewMenu.add(viewMenuLabelTypeSubMenu);
			viewMenuHideExcludedItem.setModel(albumExplorer.hideExcludedMenuItem.getModel());
			viewMenu.add(viewMenuHideExcludedItem);
			for (JMenuItem item : albumExplorer.createLabelTypeItems())
				viewMenuLabelTypeSubMenu.add(item);
			viewMenu.addSeparator();
			viewMenuZoomSubMenu.add(albumExplorer.zoomInAction);
			viewMenuZoomSubMenu.add(albumExplorer.zoomOutAction);
			viewMenuZoomSubMenu.add(albumExplorer.resetZoomAction);
			viewMenu.add(viewMenuZoomSubMenu);

			viewMenu.addSeparator();
			viewMenu.add(viewMenuOrderBySubMenu);
			albumExplorer.populateViewsSubMenu(viewMenuViewsSubMenu);
			albumExplorer.populateOrderingSubMenu(viewMenuOrderBySubMenu);
			viewMenu.add(viewMenuOrderFoldersBySubMenu);
			albumExplorer.populateFolderOrderingSubMenu(viewMenuOrderFoldersBySubMenu);
			viewMenu.add(viewMenuViewsSubMenu);
			viewMenu.addSeparator();
			viewMenu.add(albumExplorer.refreshAction);

			albumExplorer.populateOrganizeMenu(organizeMenu);

			albumMenu.add(new MenuAction(actions.makeAction));
			albumMenu.add(actions.makeInBackgroundAction);
			albumMenu.add(actions.makeAndUploadInBackgroundAction);
			albumMenu.add(actions.forceRebuildAction);
			albumMenu.add(actions.makeTestAction);
			albumMenu.add(new AliasAction(actions.viewAlbumAction, (javax.swing.Icon) null));
			albumMenu.add(actions.phonePreviewerAction);
			albumMenu.addSeparator();
			albumMenu.add(new MenuAction(actions.uploadInBackgroundAction));
			albumMenu.add(new MenuAction(actions.attachDetachAction));
			albumMenu.add(new MenuAction(actions.fetchNewObjectsAction));
			albumMenu.add(new MenuAction(actions.inviteEmailAction));
			albumMenu.add(new MenuAction(actions.inviteQRAction));
			albumMenu.add(new MenuAction(actions.embedAlbumAction));
			albumMenu.add(new MenuAction(albumExplorer.albumManager.infoAction));
			albumMenu.add(new MenuAction(actions.settingsAction));

			toolsMenu.add(actions.lastToolAction);
			toolsMenu.addSeparator();
			toolsMenu.add(albumExplorer.reviewModeAction);
			toolsMenu.add(actions.showShareWindowAction);
			toolsMenu.add(actions.multiMakerAction);
			toolsMenu.add(actions.showPublishWindowAction);
			toolsMenu.addSeparator();
			toolsMenu.add(openDirectoriesMenu);
			openDirectoriesMenu.add(actions.openImageDirectoryAction);
			openDirectoriesMenu.add(actions.openOutputDirectoryAction);
			openDirectoriesMenu.add(actions.openSkinDirectoryAction);
			openDirectoriesMenu.add(actions.openProgramDirectoryAction);
			openDirectoriesMenu.add(actions.openConfigDirectoryAction);
			toolsMenu.add(toolsMenuExternalToolsSubMenu);
			toolsMenu.addSeparator();
			toolsMenu.add(actions.showConsoleWindowAction);
			if (!isScreenMenuBar()) {
				toolsMenu.addSeparator();
				toolsMenu.add(actions.showPreferencesWindowAction);
			}

			helpMenu.add(new MenuAction(actions.searchAction));
			helpMenu.add(actions.helpTopicsAction);
			helpMenu.add(new JMenuItem(actions.contextHelpAction));
			helpMenu.addSeparator();
			helpMenu.add(actions.helpCheckUpdatesAction);
			helpMenu.addSeparator();
			helpMenu.add(actions.helpWebAction);
			helpMenu.add(new JMenuItem(actions.downloadMoreSkinsAction));
			helpMenu.add(actions.supportingjAlbumAction);
			helpMenu.add(actions.licenseInfoAction);
			helpMenu.add(helpMenuActivateLicenseMenuItem);
			if (!isScreenMenuBar()) {
				helpMenu.addSeparator();
				helpMenu.add(actions.aboutAction);
			}

			mainMenuBar.add(fileMenu);
			mainMenuBar.add(editMenu);
			mainMenuBar.add(viewMenu);
			mainMenuBar.add(organizeMenu);
			mainMenuBar.add(albumMenu);
			mainMenuBar.add(toolsMenu);
			mainMenuBar.add(helpMenu);
		}

		/**
		 * Refreshes names that include the signed-in user's name or are set outside annotations.
		 */
		void setTexts() {
			actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
			actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
			actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));
			progressManager.setToolTipText("ui.clickForDetails");
		}
	}

	/**
	 * Builds the toolbar with pricing link, notifications, sign-in, search and help buttons, and
	 * keeps them in step with sign-in, license and notification changes.
	 */
	public class MileNixFrameButtons {

		public static final int MARGIN = 8;
		private JToolBar communityToolBar = new JToolBar();
		public JButton signInOutButton = new JToolBarButton(actions.signInAction);
		public JNotificationsButton notificationButton = new JNotificationsButton(albumExplorer.notificationButtonAction);
		JLinkLabel pricingLink;

		/**
		 * The pricing link is visible only without a valid license.
		 */
		MileNixFrameButtons() {
			pricingLink = new JLinkLabel(MileNixSite.getInstance().getPricingUrl()+"/?utm_source=client&utm_medium=pricingLink&utm_campaign=mainWindow", Msg.get("ui.pricing"));
			init();
		}

		public JComponent getCommunityToolBar() {
			return communityToolBar;
		}

		private void init() {

			communityToolBar.setFloatable(false);
			communityToolBar.add(pricingLink);
			communityToolBar.add(Box.createHorizontalStrut(MARGIN));

			communityToolBar.add(notificationButton);
			communityToolBar.add(Box.createHorizontalStrut(4));
			communityToolBar.add(signInOutButton);
			communityToolBar.addSeparator();
			// When search has never been used, a speech bubble points at the search button after 8
			// minutes, if search is still unused then.
			final JButton searchButton = new JToolBarButton(actions.searchAction, true);
			if (UsageCounters.get("searchSupport") == 0)
				MileNixUtilities.schedule(() -> {
					if (UsageCounters.get("searchSupport") == 0)
						SwingUtilities.invokeLater(() -> {
							JSpeechBubble bubble = new JSpeechBubble("<html><center>"+Msg.get("ui.useSearchBarPrompt")+"</center></html>");
							bubble.setExpiration(8);
							bubble.show(searchButton, new Hour(7));
							Sounds.play("Blow.aiff");
						});
				}, 8L, TimeUnit.MINUTES);
			communityToolBar.add(searchButton);
			communityToolBar.addSeparator();
			communityToolBar.add(ContextHelp.getInstance().getContext(MileNixFrame.this).getHelpButton());
			communityToolBar.add(Box.createHorizontalStrut(4));
			// The notification button shows the count the notification manager reports.
			getNotificationManager().addPropertyChangeListener("oldNotificationsSize", evt -> notificationButton.setNotifications((Integer) evt.getNewValue()));
			PropertyChangeListener listener = evt -> refreshPricingLinkState();
			SignInManager.getInstance().addPropertyChangeListener("signIn", listener);
			// Signing in starts collaboration polling of the projects; signing out stops it.
			SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
				if (evt.getNewValue() == Boolean.TRUE)
					// Signed in - start polling the projects
					CollaborationBean.enablePolling(albumExplorer.albumManager.getProjects());
				else
					// Signed out
					CollaborationBean.disablePolling();
			});
			// Signed in, the button offers to sign out, named with the user's name
			SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
				frameMenus.setTexts();
				signInOutButton.setAction(evt.getNewValue() == Boolean.TRUE ? actions.signOutAction : actions.signInAction);
			});
			context.getLicenseManager().addPropertyChangeListener("licenseValid", listener);
			refreshPricingLinkState();
		}

		/**
		 * Called on sign-in and license changes, and once at the end of init.
		 */
		void refreshPricingLinkState() {
			pricingLink.setVisible(!context.getLicenseManager().isLicenseValid());
		}

		void setTexts() {
			pricingLink.setText(Msg.get("ui.pricing"));
		}
	}

	/**
	 * Holds the actions for menus, toolbars and shortcuts; the annotations on each field give
	 * message keys, tooltips, icons and shortcuts, and the constructor registers the object for
	 * translation.
	 */
	public class MileNixFrameActions {
		/**
		 * A new project first resets to the default project, then shows the new-project dialog.
		 */
		@Text(value = "ui.newProjectMenu", postfix = "...")
		@Shortcut("cmd N")
		public Action newProjectAction = new LambdaAction<>(() -> MileNixFrame.this.newProject());
		@Text(value = "ui.projectGallery", postfix = "...")
		@Shortcut("cmd G")
		public Action projectGalleryAction = new LambdaAction<>(() -> JProjectsPanel.showDialog(MileNixFrame.this));
		/**
		 * The save question comes first, so doLoadProject is called directly to avoid asking
		 * twice; cancelling the dialog restores the previous selection.
		 */
		@Text("ui.openProjectMenu")
		@Shortcut("cmd O")
		Action openProjectAction = new LambdaAction<>(() -> {
			if (!askProjectSave(Msg.get("ui.openProjectMenu")))
				return;
			File oldFile = projectChooser.getSelectedFile();
			int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
				doLoadProject(projectChooser.getSelectedFile());
			else
				projectChooser.setSelectedFile(oldFile);
		});
		@Text("ui.closeProjectMenu")
		@Shortcut("cmd W")
		public Action closeProjectAction = new LambdaAction<>(MileNixFrame.this::closeProject);
		/**
		 * Does nothing until the project has a file.
		 */
		@Text("ui.saveProjectMenu")
		@Shortcut("cmd S")
		public Action saveProjectAction = new LambdaAction<>(() -> {
			if (projectChooser.getSelectedFile() != null)
				saveProject(projectChooser.getSelectedFile());
		});
		@Text("ui.saveProjectAsMenu")
		public Action saveProjectAsAction = new LambdaAction<>(() -> {
			File oldFile = projectChooser.getSelectedFile();
			int returnVal = projectChooser.showSaveDialog(MileNixFrame.this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
				saveProject(projectChooser.getSelectedFile());
			else
				projectChooser.setSelectedFile(oldFile);
		});
		/**
		 * Saving to the default project file also stores configuration and preferences.
		 */
		@Text("ui.saveAsDefaultMenu")
		@ToolTipText("ui.saveAsDefaultToolTip")
		public Action saveAsDefaultAction = new LambdaAction<>(() -> saveProject(AlbumProject.defaultProjectFile));
		@Text("ui.saveAsSkinDefault")
		@ToolTipText("ui.saveAsSkinDefaultToolTip")
		public Action saveAsSkinDefaultAction = new LambdaAction<>(MileNixFrame.this::saveAsSkinDefault);
		@Text("ui.exitMenu")
		Action exitAction = new LambdaAction<>(MileNixFrame.this::doExit);
		/**
		 * Prefers the locally installed help, falling back to the online help.
		 */
		@Text("ui.helpTopicsMenu")
		Action helpTopicsAction = new LambdaAction<>(() -> {
			try {
				File localHelp = new File(cfg.progDir, "help/index.html");
				if (localHelp.exists())
					BrowserLauncher.openLocal(localHelp);
				else
					BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()+"?referrer=milenixHelpMenu&utm_source=client&utm_medium=helpTopicsItem&utm_campaign=helpMenu");
			} catch (IOException ex) {
				MileNixFrame.this.messageBox(ex.getMessage(), 32);
			}
		});
        @Text("ui.checkForUpdatesMenu")
        Action helpCheckUpdatesAction = new LambdaAction<>(() -> checkForUpdates(false));

        @Text("ui.milenixOnTheWebMenu")
        Action helpWebAction = new LambdaAction<>(() -> {
            try {
                BrowserLauncher
                        .openURL(MileNixSite.getInstance().getHomeUrl() + "?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
            } catch (IOException ex) {
                messageBox(ex.getMessage(), 32);
            }
        });

        @Text("ui.aboutMenu")
        Action aboutAction = new LambdaAction<>(() -> showAboutBox());

        private String attemptSignIn() {
            SignInManager mgr = SignInManager.getInstance();
            if (mgr.isSignedIn()) {
                return "&cid=" + AccountManager.getCid(mgr.getUserName(), mgr.getPassword());
            }
            return "";
        }

        @Text("ui.supportingMileNixMenu")
        Action supportingjAlbumAction = new LambdaAction<>(() -> {
            try {
                BrowserLauncher.openURL(MileNixSite.getInstance().getSupportingUrl()
                        + "/?utm_source=client&utm_medium=supportingItem&utm_campaign=helpMenu&referrer=milenixHelpMenu"
                        + attemptSignIn());
            } catch (IOException ex) {
                messageBox(ex.getMessage(), 32);
            }
        });

        @Text("ui.licenseInfo")
        Action licenseInfoAction = new LambdaAction<>(() -> showAboutBox());
        /**
         * Uses its own chooser, so the main project selection is unchanged.
         */
        @Text("ui.importSettingsMenu")
        Action importSettingsAction = new LambdaAction<>(() -> {
            FileChooser projectChooser = ChooserFactory.createFileChooser(MileNixFrame.this);
            File myAlbums = ProjectGroups.getInstance().getCurrentGroup().getLocation();
            if (myAlbums.exists()) {
                projectChooser.setCurrentDirectory(myAlbums);
            }
            projectChooser.setDialogTitle(Msg.get("ui.importSettingsTitle"));
            projectChooser.setFileFilter(albumProjectFileFilter);
            int returnVal = projectChooser.showOpenDialog(MileNixFrame.this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                importSettingsFromFile(projectChooser.getSelectedFile());
            }
        });

        /**
         * Remembers the typed address, then downloads and reads the settings in the background.
         */
        @Text("ui.importPublishedSettingsMenu")
        Action importPublishedSettingsAction = new LambdaAction<>(() -> {
            String answer = (String) JOptionPane.showInputDialog(MileNixFrame.this,
                    Msg.get("ui.importPublishedSettingsInfo"), Msg.get("ui.importPublishedSettingsTitle"),
                    JOptionPane.INFORMATION_MESSAGE, null, null, importPublishedSettingsAddress);
            if (answer != null) {
                importPublishedSettingsAddress = answer;
                new SwingWorker<Properties, Object>() {
                    @Override
                    protected Properties doInBackground() throws Exception {
                        // This can be slow, show a spinner while
                        // working:
                        progressSpinner.workStarted();
                        statusBar.setText("");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        String address = answer.trim();
                        // Addresses with spaces are URL-encoded, and an http scheme is added when
                        // none is given.
                        if (address.indexOf(' ') != -1) {
                            address = IO.urlEncode(address);
                        }
                        if (!address.toLowerCase().startsWith("http://")
                                && !address.toLowerCase().startsWith("https://")) {
                            address = "http://" + address;
                        }
                        // A trailing page name ending in .html or .htm is cut back to its folder,
                        // so trip/index.html becomes trip.
                        if (address.toLowerCase().endsWith(".html") || address.toLowerCase().endsWith(".htm")) {
                            address = address.substring(0, address.lastIndexOf('/'));
                        }
                        IO.downloadFile(new URL(IO.combinePaths(address, "lifeboat.zip")), baos);
                        byte[] bytes = baos.toByteArray();
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        ZipInputStream zis = new ZipInputStream(bais);
                        Properties props = new Properties();
                        ZipEntry entry;
                        while ((entry = zis.getNextEntry()) != null) {
                            // The first .jap entry in the archive supplies the settings; without
                            // one, FileNotFoundException reports that none was found.
                            if (entry.getName().endsWith(".jap")) {
                                props.load(zis);
                                zis.close();
                                return props;
                            }
                        }
                        throw new FileNotFoundException(Msg.get("ui.projectFileNotFoundError", address));
                    }

                    @Override
                    protected void done() {
                        progressSpinner.workDone();
                        try {
                            // The address is normalized again, without the page trimming, and
                            // passed as the import source for the ownership check.
                            String address = answer.trim();
                            if (address.indexOf(' ') != -1) {
                                address = IO.urlEncode(address);
                            }
                            if (!address.toLowerCase().startsWith("http://")
                                    && !address.toLowerCase().startsWith("https://")) {
                                address = "http://" + address;
                            }
                            importSettings(get(), address);
                        } catch (InterruptedException e) {
                            // should never happen
                        } catch (ExecutionException ex) {
                            Throwable cause = ex.getCause();
                            if (cause instanceof FileNotFoundException) {
                                JOptionPane.showMessageDialog(MileNixFrame.this,
                                        Msg.get("ui.albumSettingsNotFoundError"),
                                        Msg.get("ui.importPublishedSettingsTitle"), JOptionPane.ERROR_MESSAGE);
                            } else {
                                Debug.showErrorDialog(MileNixFrame.this, cause);
                            }
                        }
                    }
                }.execute();
            }
        });

        /**
         * Failure to open a folder only beeps.
         */
        private void open(File dir) {
            try {
                Desktop.getDesktop().open(dir);
            } catch (Exception ex) {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        @Text("ui.importDefaultSettingsMenu")
        Action importDefaultSettingsAction = new LambdaAction<>(() -> importSettingsFromFile(AlbumProject.defaultProjectFile));

        @Text("ui.skinDirectoryMenu")
        @Shortcut("cmd shift S")
        Action openSkinDirectoryAction = new LambdaAction<>(() -> {
            File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
            open(skinDir);
        });

        @Text("ui.programDirectoryMenu")
        @Shortcut("cmd shift P")
        Action openProgramDirectoryAction = new LambdaAction<>(() -> open(cfg.progDir));

        @Text("ui.configDirectoryMenu")
        @Shortcut("cmd shift C")
        Action openConfigDirectoryAction = new LambdaAction<>(() -> open(MiniConfig.getMiniConfig().configDir));

        @Text("ui.imageDirectoryLabel")
        @Shortcut("cmd shift I")
        Action openImageDirectoryAction = new LambdaAction<>(() -> {
            // Pending UI edits decide which folder opens.
            ui2Engine();
            Tracer.getInstance().trace("open image directory");
            open(new File(engine.getDirectory()));
        });

        @Text("ui.outputDirectory")
        @Shortcut("cmd shift O")
        Action openOutputDirectoryAction = new LambdaAction<>(() -> {
            ui2Engine();
            Tracer.getInstance().trace("open output directory");
            open(engine.getOutputDir());
        });

        @Text(value = "ui.duplicateProject", postfix = "...")
        Action duplicateProjectAction = new LambdaAction<>(() -> {
            AlbumProject currentProject = getCurrentProject();
            File dest = null;
            for (;;) {
                String projectName = currentProject.getName() + " (" + Msg.get("ui.copyOfSomething") + ")";
                projectName = readString(Msg.get("newproject.albumNameLabel"), Msg.get("ui.duplicateProject"),
                        projectName);
                if (projectName == null) {
                    return;
                }
                dest = new File(currentProject.getRootFolder().getFile().getParentFile(), projectName);
                if (!dest.exists()) {
                    break;
                }
                JOptionPane.showMessageDialog(MileNixFrame.this,
                        Msg.get("newProject.projectAlreadyExistsError", dest.getName()), Msg.get("ui.duplicateProject"),
                        JOptionPane.ERROR_MESSAGE);
            }
            try {
                dest.mkdir();
                FileCopier copier = new FileCopier(MileNixFrame.this);
                AlbumObject destAO = currentProject.getRootFolder().getFactory().createInstance(dest);
                ProjectSettings settings = getProjectSettings();
                // The image, remote and output directory entries are dropped so that the saved
                // copy does not point at the original project's folders; its own folder holds its images.
                settings.main.remove("directory");
                settings.main.put("ignoreDirectory", "true");
                settings.main.remove("remoteDirectory");
                settings.main.remove("outputDirectory");
                // set the project file path for this project
                File newProjFile = new File(dest, "milenix-settings.jap");
                settings.save(newProjFile);
                // The copy leaves out system files, project files and the output folder.
                final File interpretedOutputDirectory = engine.getOutputDir();
                copier.copyFiles(Arrays.asList(currentProject.getRootFolder().getFile().listFiles(f -> !IO.isSystemFile(f.getName())
                        && !f.getName().endsWith(".jap") && !f.equals(interpretedOutputDirectory))), destAO);
                loadProject(newProjFile);
                // remove properties relating to a published album.
                AlbumObject root = albumExplorer.getRootFolder();
                // The copy drops the publishing state copied with the root properties.
                AlbumObjectProperties rootProps = root.getProperties();
                rootProps.remove("lastPublishedDate");
                rootProps.remove("firstPublishedDate");
                rootProps.remove("remotePath");
                rootProps.remove("albumURL");
                rootProps.save();
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixFrame.this, ex);
            }
        });

        @Text(value = "ui.backupProjects", postfix = "...")
        Action backupProjectsAction = new LambdaAction<ActionEvent>(ae -> {
            JBackupFrame backupFrame = new JBackupFrame(context);
            backupFrame.setVisible(true);
        });

        @Text(value = "ui.restoreProjects", postfix = "...")
        Action restoreProjectsAction = new LambdaAction<ActionEvent>(ae -> {
            JRestoreFrame restoreFrame = new JRestoreFrame(context);
            restoreFrame.setVisible(true);
        });

        /**
         * Field initializers run before this body, so multiMakerAction exists when it is bound to
         * the license state.
         */
        public MileNixFrameActions() {
            Msg.maintainTranslated(this);
            SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
                updateCollaborationActions();
            });
            // Multi maker needs a valid license
            multiMakerAction.enabledProperty().bind(context.getLicenseManager().licenseValidProperty());
        }

        public void setLastTool(Action lastTool) {
            setLastTool(lastTool, (String) lastTool.getValue(Action.NAME));
        }

        /**
         * The last tool action is enabled and named after the tool.
         */
        public void setLastTool(Action lastTool, String name) {
            lastToolTargetAction = lastTool;
            lastToolAction.putValue(Action.NAME, Msg.get("ui.lastTool") + ": " + name);
            lastToolAction.setEnabled(true);
        }

        public Action lastToolTargetAction;

        /**
         * Starts disabled; with no target it beeps.
         */
        @Text("ui.lastTool")
        @Shortcut("cmd L")
        public Action lastToolAction = new LambdaAction<ActionEvent>(e -> {
            if (lastToolTargetAction != null) {
                lastToolTargetAction.actionPerformed(e);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }).enabled(false);

        @Text("ui.reloadSkin")
        @Shortcut("cmd R")
        Action reloadSkinAction = new LambdaAction<>(() -> reloadSkin());

        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action getAccountAction = new AbstractAction(
                Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@photo-host.example")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                ensureSignedIn(Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@photo-host.example"),
                        attachAction);
            }
        };

        @ToolTipText("ui.attachInboxToolTip")
        @Icon("20x20/collaborative-attach.svg")
        private Action attachAction = new AbstractAction(
                Msg.get("ui.attachInbox", Msg.get("ui.userName").toLowerCase() + "@photo-host.example")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Attaching runs in the background; afterwards the actions refresh and a
                // confirmation names the inbox and the album.
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);
                        CollaborationBean cb = new CollaborationBean();
                        cb.attachInbox(getRoot(), MileNixFrameActions.this.getSignedInAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                            JOptionPane.showMessageDialog(MileNixFrame.this,
                                    Msg.get("ui.attachInboxConfirmation", MileNixFrameActions.this.getAttachedEmail(),
                                            getRoot().getName()),
                                    Msg.get("ui.attachInbox", MileNixFrameActions.this.getAttachedEmail()),
                                    JOptionPane.INFORMATION_MESSAGE);
                        } catch (InterruptedException e) {
                            // should never happen
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        @Icon("20x20/collaborative-detach.svg")
        private Action detachAction = new AbstractAction(
                Msg.get("ui.detachInbox", Msg.get("ui.userName").toLowerCase() + "@photo-host.example")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        setEnabled(false);
                        CollaborationBean cb = new CollaborationBean();
                        cb.detachInbox(getRoot(), getAttachedAccountProfile());
                        return null;
                    }

                    @Override
                    protected void done() {
                        setEnabled(true);
                        progressSpinner.workDone();
                        updateCollaborationActions();
                        try {
                            get();
                        } catch (InterruptedException e) {
                            // should never happen
                        } catch (ExecutionException ex) {
                            Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                        }
                    }
                }.execute();
            }
        };

        /**
         * Switches between attach, detach and get-account actions as the state changes.
         */
        public AliasAction attachDetachAction = new AliasAction(attachAction);

        /**
         * With an attached inbox, detach and the invite and fetch actions need a matching account
         * profile. Otherwise those are disabled, and the alias offers attach when signed in or
         * get-account when not.
         */
        private void updateCollaborationActions() {
            if (getRoot() != null) {
                String email = getAttachedEmail();
                if (email != null) { // we are attached
                    detachAction.putValue(Action.NAME, Msg.get("ui.detachInbox", email));
                    attachDetachAction.setAction(detachAction);
                    boolean found = getAttachedAccountProfile() != null;
                    detachAction.setEnabled(found);
                    inviteEmailAction.setEnabled(found);
                    inviteQRAction.setEnabled(found);
                    fetchNewObjectsAction.setEnabled(found);
                    return;
                }
            }
            // we are not attached
            inviteEmailAction.setEnabled(false);
            inviteQRAction.setEnabled(false);
            fetchNewObjectsAction.setEnabled(false);
            String username = getRoot() != null ? (String) getRoot().getProperties().get("inboxUserName") : null;
            if (username == null) { // this user never attached to this
                // project!
                SignInManager siMgr = SignInManager.getInstance();
                if (siMgr.isSignedIn()) { // we are signed in, but there is no
                                          // attachment
                    username = siMgr.getUserName();
                    attachAction.putValue(Action.NAME, Msg.get("ui.attachInbox", username.toLowerCase() + "@photo-host.example"));
                    attachDetachAction.setAction(attachAction);
                } else {
                    attachDetachAction.setAction(getAccountAction);
                    username = Msg.get("ui.userName");
                }
            }
        }

        /**
         * Lowercases the inbox user name and adds the fixed mail domain; null without an inbox.
         */
        String getAttachedEmail() {
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                return inboxUserName.toLowerCase() + "@photo-host.example";
            }
            return null;
        }

        /**
         * Looks up a stored account for the inbox user, falling back to the signed-in profile when
         * that user is signed in.
         */
        private AccountProfile getAttachedAccountProfile() {
            AccountProfile ap = null;
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                AccountManager mgr = AccountManager.getInstance();
                ap = mgr.findMileNixAccountByUserName(inboxUserName);
                if (ap == null) {
                    // Now check if it is an inbox in the user's own account
                    SignInManager smgr = SignInManager.getInstance();
                    if (inboxUserName.equals(smgr.getUserName())) {
                        return getSignedInAccountProfile();
                    }
                }
            }
            return ap;
        }

        /**
         * The profile is built from the current session (SFTP to the hosting the site names) and is
         * null when no one is signed in.
         */
        private AccountProfile getSignedInAccountProfile() {
            AccountProfile ap = null;
            SignInManager smgr = SignInManager.getInstance();
            if (smgr.isSignedIn()) {
                ap = new AccountProfile();
                ap.setProtocol(TransferProtocol.sftp);
                ap.setFtpServer(MileNixSite.getInstance().getHostingServer());
                ap.setFtpPort(MileNixSite.getInstance().getHostingPort());
                ap.setFtpUser(smgr.getUserName());
                ap.setFtpPassword(smgr.getPassword());
                ap.setName();
            }
            return ap;
        }

        @Text("ui.fetchNewObjects")
        @Icon("20x20/collaborative-fetch.svg")
        Action fetchNewObjectsAction = new LambdaAction<>(() -> {
            AlbumProject currentProject = getCurrentProject();
            new SwingWorker<Integer, String>() {
                CollaborationBean cb = new CollaborationBean();

                @Override
                protected void process(List<String> chunks) {
                    for (String msg : chunks) {
                        statusBar.setText(msg);
                    }
                }

                @Override
                protected Integer doInBackground() throws Exception {
                    currentProject.workStarted();
                    setEnabled(false);
                    publish(Msg.get("ui.checkingObjects", getRoot().getName()));
                    AccountProfile ap = MileNixFrameActions.this.getAttachedAccountProfile();
                    cb.connect(ap);
                    List<RemoteFile> newObjects = cb.listNewObjects(ap, getRoot());
                    final int objectCount = newObjects.size();
                    if (objectCount > 0) {
                        publish(Msg.get("ui.fetchingObjects", objectCount, getRoot().getName()));
                        cb.fetchNewObjects(newObjects, getRoot());
                    }
                    publish(Msg.get("edit.doneInfo"));
                    return objectCount;
                }

                @Override
                protected void done() {
                    cb.disconnect();
                    setEnabled(true);
                    currentProject.workDone();
                    updateCollaborationActions();
                    try {
                        get();
                    } catch (InterruptedException e) {
                        // should never happen
                    } catch (ExecutionException ex) {
                        Debug.showFriendlyErrorDialog(MileNixFrame.this, ex.getCause());
                    }
                }
            }.execute();
        });

        @Text("ui.inviteEmail")
        @ToolTipText("ui.inviteTooltip")
        @Icon("20x20/email.svg")
        Action inviteEmailAction = new LambdaAction<>(() -> {
            String body = Msg.get("ui.inviteMailBody", getAttachedEmail(), getRoot().getName());
            body = IO.urlEncode(body);
            try {
                URI uri = new URI("mailto:?reply-to=" + getAttachedEmail() + "&subject="
                        + IO.urlEncode(getRoot().getName()) + "&body=" + body);
                Desktop.getDesktop().mail(uri);
            } catch (IOException | URISyntaxException ex) {
                Debug.showErrorDialog(MileNixFrame.this, ex);
            }
        });

        @Text("ui.inviteQR")
        @Icon("20x20/qr-code.svg")
        Action inviteQRAction = new LambdaAction<>(() -> {
            String body = IO.urlEncode(Msg.get("ui.inviteQRMailBody"));
            String url = "mailto:" + getAttachedEmail() + "?&subject="
                    + IO.urlEncode(getRoot().getName()) + "&body=" + body;
            JOptionPane.showMessageDialog(MileNixFrame.this, new JQRComponent(url), Msg.get("ui.inviteQR"),
                    JOptionPane.PLAIN_MESSAGE);
        });

        /**
         * Help follows the active window, not just this frame.
         */
        @Text("ui.contextHelp")
        @Shortcut("F1")
        Action contextHelpAction
            = new LambdaAction<>(() -> {
                KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Window active = keyboardFocusManager.getActiveWindow();
                ContextHelp.getInstance().getContext(active).getHelpAction().actionPerformed(null);
            });

        @Text("ui.consoleMenu")
        @Shortcut("F7")
        Action showConsoleWindowAction
            = new LambdaAction<>(() -> {
                console.setVisible(true);
            });

        @Text("ui.downloadSkins")
        @ToolTipText("ui.downloadSkinsToolTip")
        Action downloadMoreSkinsAction
            = new LambdaAction<>(() -> {
                try {
                    BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl()
                        + "?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }
            });

        /**
         * Activation is delegated to the license manager.
         */
        @Text(value = "ui.activateLicense", postfix = "...")
        Action activateLicenseAction
            = new LambdaAction<>(() -> {
                LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
                mgr.activateLicense();
            });

        /**
         * Detaching needs confirmation naming the license user.
         */
        @Text(value = "ui.detachLicense", postfix = "...")
        Action detachLicenseAction
            = new LambdaAction<>(() -> {
                LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
                int answer = JOptionPane.showConfirmDialog(MileNixFrame.this,
                    Msg.get("ui.detachLicenseConfirmation", mgr.getUserName()),
                    Msg.get("ui.detachLicense"),
                    JOptionPane.YES_NO_OPTION
                );
                if (answer == JOptionPane.YES_OPTION) {
                    mgr.detachLicense();
                }
            });

        @se.dradedex.util.annotations.Icon("14x14/sign-in.svg")
        Action signInAction
            = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SignInManager.getInstance().showDialog();
                }

            };
        /**
         * Menu shortcut key plus Shift plus Q; the button switches back before sign-out.
         */
        Action signOutAction
            = new AbstractAction() {
                {
                    putValue(Action.ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
                            | KeyEvent.SHIFT_DOWN_MASK));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    toolBars.signInOutButton.setAction(signInAction);
                    SignInManager.getInstance().doSignOut();
                }

            };

        /**
         * Activates the search bar.
         */
        @se.dradedex.util.annotations.Icon("16x16/btn-view.svg")
        @Text("ui.search")
        @ToolTipText("ui.searchToolTip")
        @Shortcut("ctrl SPACE")
        Action searchAction = new LambdaAction<>(e -> searchBar.activate());

        // Prefers the locally installed help, falling back to the online help
        @se.dradedex.util.annotations.Icon("20x20/help.svg")
        Action helpAction
            = new LambdaAction<>(e -> {
                try {
                    File localHelp = new File(cfg.progDir, "help/index.html");
                    if (localHelp.exists()) {
                        BrowserLauncher.openLocal(localHelp);
                    } else {
                        BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()
                            + "?referrer=milenixHelpButton&utm_source=client&utm_medium=helpButton&utm_campaign=client");
                    }
                } catch (IOException ex) {
                    messageBox(ex.getMessage(), 32);
                }
            });

        /**
         * Opens the download wizard and starts connecting.
         */
        @Text(value = "ui.importPublishedAlbum", postfix = "...")
        public Action importPublishedAlbum
            = new LambdaAction<>(e -> {
                Tracer.getInstance().trace("import published album");
                JPublishWizard pw = new JDownloadWizard(context);
                prepareWindow(pw);
                pw.accountsStep.connectAction.actionPerformed(null);
                pw.setVisible(true);
            });

        /**
         * Recreates a project from an album folder chosen by the user.
         */
        @Text(value = "ui.importLocalAlbum", postfix = "...")
        public Action importLocalAlbum
            = new LambdaAction<>(e -> {
                Tracer.getInstance().trace("import local album");
                DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(MileNixFrame.this);
                chooser.setDialogTitle("Select album folder to import as project");
                int answer = chooser.showOpenDialog(MileNixFrame.this);
                // Any answer other than 0 cancels.
                if (answer != 0) return;
                File srcDir = chooser.getSelectedFile();
                File projectDir = IO.ensureUnique(
                    ProjectGroups.getInstance().getCurrentGroup().getLocation(),
                    srcDir.getName()
                );
                projectDir.mkdirs();
                try {
                    statusBar.pushText("Importing...");
                    progressSpinner.workStarted();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    RecoveryTool.recreateProjectFromAlbum(srcDir, projectDir);
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                } finally {
                    statusBar.popText("Importing...");
                    progressSpinner.workDone();
                    setCursor(Cursor.getDefaultCursor());
                }
            });

        /**
         * Lets the engine decide what to build.
         */
        @Text("ui.makeAlbum")
        @se.dradedex.util.annotations.Icon("16x16/btn-make.svg")
        @Shortcut("F9")
        public Action makeAction = new LambdaAction<>(e -> makeAlbum(null, false))
            .enabled(false);

        /**
         * Background builds go to the multi-maker; the variant below also uploads.
         */
        @Text("ui.makeInBackground")
        @Shortcut("cmd M")
        public Action makeInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(false));

        @Text("ui.makeAndUploadInBackground")
        @Shortcut("cmd shift M")
        public Action makeAndUploadInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(true));

        /**
         * Builds without a forced rebuild.
         */
        @Text("ui.makeTest")
        @ToolTipText("ui.makeAlbumToolTip")
        @Shortcut("alt F9")
        public Action makeTestAction = new LambdaAction<>(e -> makeAlbum(Boolean.FALSE, false))
            .enabled(false);

        /**
         * Alt also forces video processing.
         */
        @Text("ui.forceRemake")
        @ToolTipText("ui.rebuildAllToolTip")
        @Shortcut("shift F9")
        Action forceRebuildAction = new LambdaAction<>(e -> makeAlbum(Boolean.TRUE, altDown(e))).enabled(false);

        /**
         * The tooltip follows the license.
         */
        @Text(value = "ui.multiMaker", postfix = "...")
        @Shortcut("cmd alt M")
        public SmartAction multiMakerAction = new SmartAction() {
            {
                updateToolTip();
                context.getLicenseManager().addPropertyChangeListener("licenseValid", pce -> updateToolTip());
            }

            private void updateToolTip() {
                putValue(Action.SHORT_DESCRIPTION,
                    context.getLicenseManager().isLicenseValid() ? Msg.get("ui.multiMakerToolTip") : Msg.get("ui.licensedOnlyMask")
                );
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                multiMaker.setVisible(true);
                multiMaker.setState(Frame.NORMAL);
                multiMaker.toFront();
            }

        };

        /**
         * Shows the settings window.
         */
        @Text("ui.settings")
        @se.dradedex.util.annotations.Icon("16x16/btn-settings.svg")
        @Shortcut("F4")
        public Action settingsAction = new LambdaAction<>(e -> {
            Tracer.getInstance().trace("show settings");
            settingsWindow.setVisible(true);
        });

        /**
         * Starts disabled; enabling refreshes its name.
         */
        @se.dradedex.util.annotations.Icon("16x16/btn-settings.svg")
        public Action skinSettingsAction = new MultilingualAction() {
            {
                this.setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSkinUI() != null) {
                    if (!settingsWindow.isShowing()) {
                        settingsWindow.pack();
                        settingsWindow.setVisible(true);
                    }
                    Tracer.getInstance().trace("show skin settings");
                    settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
                    settingsWindow.toFront();
                }
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                languageUpdated();
            }

            @Override
            public void languageUpdated() {
                this.putValue(Action.NAME, getSkinUI() != null
                    ? Msg.get("ui.skinSettings", engine.getSkin()) + "..."
                    : Msg.get("ui.noSkinSettings"));
            }

        };

        /**
         * The skin info window is created once and reused.
         */
        @ToolTipText(value = "skinInfo.title", postfix = "...")
        @se.dradedex.util.annotations.Icon("16x16/information.svg")
        public Action skinInfoAction = new LambdaAction<>(e -> {
            if (skinInfoFrame == null) skinInfoFrame = new JSkinInfo(MileNixContext.getInstance());
            show(skinInfoFrame);
            skinInfoFrame.toFront();
        });

        /**
         * Alt forces the external browser.
         */
        @se.dradedex.util.annotations.Icon("20x20/btn-view-uploaded.svg")
        public Action viewRemoteAlbumAction = new LambdaAction<>(e -> {
            boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
            AlbumObjectProperties props = albumExplorer.getRootFolder().getProperties();
            String url = IO.urlEncode((String) props.get("albumURL"));
            try {
                if (altDown) {
                    openInBrowser(getCurrentProject(), new URL(url), Boolean.FALSE, e.getModifiers());
                } else {
                    openInBrowser(getCurrentProject(), new URL(url), null, e.getModifiers());
                }
            } catch (MalformedURLException ex) {
                Debug.showErrorDialog(MileNixFrame.this, new MalformedURLException(url));
            }
        }).enabled(false);

        /**
         * In preview mode without Alt it returns to the explorer; a missing index page offers a
         * test build first.
         */
        @Text("ui.preview")
        @ToolTipText("ui.viewAlbumToolTip")
        @se.dradedex.util.annotations.Icon("20x20/btn-view.svg")
        @Shortcut("F12")
        public Action viewAlbumAction = new LambdaAction<>(e -> {
            boolean altDown = (e != null) && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
            if (albumExplorer.isPreviewMode() && !altDown) {
                albumExplorer.setExplorerView();
                return;
            }
            try {
                File indexFile = getIndexFile();
                if (!indexFile.exists()) {
                    int answer = JOptionPane.showConfirmDialog(MileNixFrame.this,
                        Msg.get("ui.albumNotFoundInfo"),
                        Msg.get("ui.preview"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);
                    if (answer != JOptionPane.YES_OPTION) return;
                    addMileNixListener(new MileNixAdapter() {
                        @Override
                        public void albumCreationFinished(MileNixEvent e) {
                            try {
                                if (altDown) {
                                    openInBrowser(indexFile.toURI().toURL(), Boolean.FALSE);
                                } else {
                                    openInBrowser(indexFile.toURI().toURL(), null);
                                }
                                UsageCounters.increase("preview");
                            } catch (MalformedURLException ex) {
                                throw new RuntimeException(ex);
                            }
                            progressDialog.dispose();
                            removeMileNixListener(this);
                        }

                    });
                    makeTestAction.actionPerformed(e);
                } else {
                    if (altDown) {
                        openInBrowser(getCurrentProject(), indexFile.toURI().toURL(), Boolean.FALSE, e.getModifiers());
                    } else {
                        openInBrowser(getCurrentProject(), indexFile.toURI().toURL(), null, e.getModifiers());
                    }
                    UsageCounters.increase("preview");
                }
            } catch (HeadlessException | MalformedURLException ex) {
                Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }).enabled(false);

        /**
         * Re-sends the event with SHIFT_MASK, so openInBrowser takes the phone branch.
         */
        @Text("ui.phonePreviewer")
        @Shortcut("shift F12")
        public Action phonePreviewerAction = new LambdaAction<>(e -> viewAlbumAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.getActionCommand(), e.getWhen(), ActionEvent.SHIFT_MASK)))
            .enabled(false);

        @Text(value = "ui.sharePanel", postfix = "...")
        Action showShareWindowAction = new LambdaAction<>(() -> show(shareWindow));

        /**
         * A showing wizard is reused unless Shift is held.
         */
        @Text(value = "ui.publishPanel", postfix = "...")
        @Shortcut("cmd alt U")
        Action showPublishWindowAction = new LambdaAction<>(e -> {
            if ((publishWizard != null) && publishWizard.isShowing() && ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0)) {
                publishWizard.toFront();
            } else {
                publishWizard = new JPublishWizard(context); // always get a fresh wizard
                show(publishWizard);
            }
        });

        /**
         * With accounts, Shift opens the wizard; otherwise the output folder must exist. Without
         * accounts a destination question is shown.
         */
        @Text("ui.upload")
        @ToolTipText("ui.publishToolTip")
        @se.dradedex.util.annotations.Icon("20x20/upload.svg")
        public Action publishAction = new LambdaAction<>(e -> {
            AccountManager manager = AccountManager.getInstance();
            AccountProfile currentAccount = manager.findCurrentAccount(engine);
            // With no current account, this is false, so the account counts as a milenix account.
            boolean externalAccount = (currentAccount != null) && ! currentAccount.isMyjalbum();
            boolean altDown = (e != null) && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
            boolean shiftDown = (e != null) && ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
            if (manager.hasAccounts() && shiftDown) {
                showPublishWindowAction.actionPerformed(e);
            } else if (manager.hasAccounts()) {
                ui2Engine();
                File dir = engine.getOutputDir();
                if (!dir.isDirectory()) {
                    JOptionPane.showMessageDialog(MileNixFrame.this,
                        Msg.get("publish.invalidOutputDirectoryError"),
                        Msg.get("publish.publishAlbumTitle"),
                        JOptionPane.INFORMATION_MESSAGE
                    );
                    return;
                }
                Tracer.getInstance().trace("open quick publish window");
                JPublishWizard pw = new JPublishWizard(context); // always get a fresh wizard
                prepareWindow(pw);
                pw.accountsStep.connectAction.actionPerformed(null);
                // Upload starts at once when both flags agree: a milenix account without alt, or an
                // external account with alt. In the other two cases the user sees the wizard
                // instead.
                if (!(altDown ^ externalAccount)) {
                    // Upload right away for a milenix account, or for an external one with alt held
                    pw.publishStep.smartUploadAction.actionPerformed(null);
                } else {
                    SwingUtilities.invokeLater(() -> show(pw));
                }
            } else {
                JButton toMilenix = new JButton(Msg.get("upload.toMilenixNet"), Icons.get("dor-32-gradient", 24));
                toMilenix.addActionListener(e2 -> {
                    getDialogAncestor((JButton) e2.getSource()).setVisible(false);
                    getDialogAncestor((JButton) e2.getSource()).dispose();
                    ensureSignedIn(Msg.get("ui.upload"), actions.publishAction);
                });
                JButton toOwnSite = new JButton(Msg.get("upload.toOwnWebSite"), Icons.get("earth_mini", 24));
                toOwnSite.addActionListener(e2 -> {
                    getDialogAncestor((JButton) e2.getSource()).setVisible(false);
                    getDialogAncestor((JButton) e2.getSource()).dispose();
                    // Create a new account with default settings
                    AccountManager.getInstance().addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
                    actions.showPublishWindowAction.actionPerformed(e);
                });

                // A signup file can add partner server details.
                try {
                    File signupFile = new File(Config.getConfig().progDir, "system/signup.properties");
                    if (signupFile.exists()) {
                        Map props = IO.readPropertyFile(signupFile);
                        String pName = (String) props.get("partnerName");
                        String pIconUrl = (String) props.get("partnerIconUrl");
                        String pServerName = (String) props.get("partnerServerName");
                        String pProtocol = (String) props.get("partnerProtocol");
                        // The partner button replaces the milenix button only when both name and
                        // icon URL are given. Server name and protocol are optional.
                        if ((pName != null) && (pIconUrl != null)) {
                            // A partner defined in signup.properties replaces the milenix button
                            toMilenix = new JButton(pName, new ImageIcon(new URL(pIconUrl)));
                            toMilenix.addActionListener((ActionEvent e2) -> {
                                getDialogAncestor((JButton) e2.getSource()).setVisible(false);
                                getDialogAncestor((JButton) e2.getSource()).dispose();
                                actions.showPublishWindowAction.actionPerformed(e);
                                AccountProfile ap = new AccountProfile(Msg.get("publish.NewAccount"));
                                if (pServerName != null) ap.setFtpServer(pServerName);
                                if (pProtocol != null) ap.setProtocol(TransferProtocol.valueOf(pProtocol));
                                publishWizard.accountsStep.addAccount(ap);
                                publishWizard.accountsStep.ftpUser.requestFocusInWindow();
                            });
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }

                JOptionPane.showOptionDialog(MileNixFrame.this,
                    Msg.get("upload.destinationQuestion"),
                    Msg.get("ui.upload"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[] {
                        toMilenix,
                        toOwnSite
                    },
                    toMilenix
                );
            }
        });

        /**
         * Uploads in the background when the current account has a set web root; otherwise falls
         * back to the upload action.
         */
        @Text("ui.uploadInBackground")
        @Shortcut("cmd shift U")
        public Action uploadInBackgroundAction = new LambdaAction<>(() -> {
            AccountManager mgr = AccountManager.getInstance();
            if (mgr.hasAccounts() && ( ! mgr.findCurrentAccount(engine).getFtpWebRootDirectory().equals("VALUE_UNSET"))) {
                multiMaker.uploadInBackground(engine);
            } else {
                publishAction.actionPerformed(null);
            }
        });

        /**
         * Shows the embed panel in its own dialog.
         */
        @Text("ui.embedAlbum")
        @ToolTipText
        @se.dradedex.util.annotations.Icon("16x16/embed.svg")
        public Action embedAlbumAction
            = new LambdaAction<>(() -> {
                JSmartDialog dialog = new JSmartDialog(MileNixFrame.this, Msg.get("ui.embedAlbum"));
                JEmbedPanel embedPanel= new JEmbedPanel(context);
                embedPanel.setBorder(null);
                dialog.getContentPane().add(embedPanel);
                dialog.pack();
                dialog.setLocationRelativeTo(MileNixFrame.this);
                dialog.setVisible(true);
            });

        /**
         * Shows the preferences window.
         */
        @Text("ui.prefsPanel")
        @Shortcut("cmd ,")
        Action showPreferencesWindowAction = new LambdaAction<>(() -> {
            Tracer.getInstance().trace("show preferences");
            show(preferencesWindow);
        });
	}

    /**
     * Alt is read from the event's modifiers.
     */
    private static boolean altDown(ActionEvent ae) {
        return (ae.getModifiers() & ActionEvent.ALT_MASK) != 0;
    }

    /**
     * Returns the nearest enclosing Dialog, used to close the option dialog holding the buttons;
     * null without one.
     */
    private static Window getDialogAncestor(Component c) {
        for (
            Container p = c.getParent();
            p != null;
            p = p.getParent()
        ) {
            if (p instanceof Dialog) return (Dialog)p;
        }
        return null;
    }
}
