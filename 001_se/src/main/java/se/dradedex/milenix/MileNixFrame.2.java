package se.dradedex.milenix;

import com.inet.jortho.SpellChecker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import net.milenix.avif.Avif;
import net.milenix.avif.SafeAvif;
import net.milenix.component.JProgressManager;
import net.milenix.component.RememberedName;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JDividerBar;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.search.UITarget;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.DualPrintStream;
import se.dradedex.io.NotifyingPrintStream;
import se.dradedex.util.IdleExecutor;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.WindowUtilities;

@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {
	public final MileNixContext context = MileNixContext.getInstance(this);
	public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
	JConsoleFrame console = new JConsoleFrame(this);
	Config cfg = Config.getConfig();
	MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
	JChangeStatus changeStatus = new JChangeStatus(this);
	public JProgressSpinner progressSpinner = new JProgressSpinner();
	public JProgressManager progressManager = new JProgressManager(this);
	
	public MileNixExplorer albumExplorer;
	public MileNixFrameButtons toolBars;
	public MileNixFrameMenus frameMenus;
	JShareWindow shareWindow;
	public JSettingsWindow settingsWindow;
	public JProgressDialog progressDialog;
	public JStackLabel statusBar;
	JAccountStatusPanel accountStatusPanel;

	private JButton showErrorsButton;

	public FileChooser projectChooser;

	boolean exitOnClose;
	private FileFilter albumProjectFileFilter;
	JMultiMaker multiMaker;
	private IdleExecutor restartPrompter;
	ProjectSettings freeSettings;

	private void init() throws Exception {
		initConsole();
		ToolTipManager mgr = ToolTipManager.sharedInstance();
		// Only the Swing default of 4000 ms or shorter is raised, so a longer dismiss delay set
		// elsewhere is kept.
		if (mgr.getDismissDelay() <= 4000) {
			mgr.setDismissDelay(10000);
		}
		// Integer two thirds of the current delay, so Swing's default 750 ms becomes 500 ms.
		mgr.setInitialDelay(2 * mgr.getInitialDelay() / 3);

		multiMaker = new JMultiMaker(context);

		albumExplorer.projectGroupsPanel.setProjectOrdering(Config.getConfig().getProjectOrdering());
		if (!Platform.isMac()) {
			setIconImages(icons.getWindowIcons());
		}


		progressDialog = new JProgressDialog(this, "", true);

		setTexts();
		setJMenuBar(frameMenus.mainMenuBar);
		projectChooser.setFileFilter(albumProjectFileFilter);
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(albumExplorer, BorderLayout.CENTER);
		albumExplorer.topPanel.add(toolBars.getCommunityToolBar(), BorderLayout.EAST);
		settingsWindow.populateWithDefaultTabs();
		contentPane.add(createStatusPanel(), BorderLayout.SOUTH);

        // Start web server?
        if (shareWindow.shareBean.isAutoStart()) {
            Thread t = new Thread("Web server launcher thread") {
                public void run() {
					shareWindow.startAction.actionPerformed(null);
                }
            };
            // As a daemon thread it never keeps the JVM alive on exit.
            t.setDaemon(true);
            t.start();
        }

		context.getLicenseManager().addPropertyChangeListener("licenseValid", e -> {
			setTitle();
			// Any license change updates the title, but the dialog appears only when the new value
			// is TRUE.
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
				// The change is applied as a difference to each component's own size, so fonts of
				// different sizes keep their spread; going from 12 to 14 turns a 10 pt label into
				// 12 pt.
				int diff = (int) evt.getNewValue() - (int) evt.getOldValue();
				changeFontSize(getRootPane(), diff);
			}

			private void changeFontSize(Container comp, int diff) {
				for (Component c : comp.getComponents()) {
					Font f = c.getFont();
					if (f != null) {
						c.setFont(f.deriveFont(f.getSize2D() + diff));
					}
					// Recurses into every nested container, not just the direct children of the
					// root pane.
					if (c instanceof Container) {
						changeFontSize((Container) c, diff);
					}
				}
			}
		});

		cfg.addPropertyChangeListener(pce -> {
			switch (pce.getPropertyName()) {
				case "lookAndFeelName":
				// Font size is also applied live by the listener above, but the restart prompt is
				// still shown.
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
				if (e.getSource() instanceof JTextComponent) {
					// The modifiers must be exactly Ctrl+Alt; with Shift or Meta also held, the
					// event passes through.
					if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK))
					{
						switch (e.getKeyCode()) {
							case KeyEvent.VK_A:
							case KeyEvent.VK_F:
							case KeyEvent.VK_G:
							case KeyEvent.VK_K:
							case KeyEvent.VK_P:
							case KeyEvent.VK_W:
								// Returning true consumes the event, so the text component never
								// receives it.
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

		config.addPropertyChangeListener("language", pce -> {
			try {
				// An unsupported language turns spell checking off instead of letting the
				// exception escape the listener.
				SpellChecker.setCurrentLocale(new Locale(Locale.getDefault().getLanguage()));
			} catch (IllegalArgumentException e) {
				config.setCheckSpelling(false);
			}
		});

		addPropertyChangeListener("skinLoaded", (e) -> {
			if (!context.getLicenseManager().isLicenseValid()) {
				// The settings snapshot is taken only while no valid license is present.
				freeSettings = new ProjectSettings();
				freeSettings.main = PropertyBinder.getProperties(settingsWindow);
				Map skinVars = getSkinUIVariables();
				// The map is cleared first so skin variables from a previously loaded skin do not
				// linger.
				freeSettings.skin.clear();
				if (skinVars != null) {
					freeSettings.skin.putAll(skinVars);
				}
			}
		});

		// 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits in an int. The tip appears only
		// in foreground mode and more than a day after that timestamp.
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

		if (SafeAvif.isInitiatedOk()) {
			Avif.setLoggingLevel(config.getLoggingLevel().getLevel());
			config.addPropertyChangeListener("loggingLevel", pce -> Avif.setLoggingLevel(config.getLoggingLevel().getLevel()));
		}
	}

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
		progressManager.setReferenceComponent(dividerBar);
		eastPanel.add(dividerBar);
		eastPanel.add(accountStatusPanel);
		eastPanel.add(showErrorsButton);
		showErrorsButton.setToolTipText(Msg.get("ui.clickToShowErrors"));
		showErrorsButton.setVisible(false);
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
				MileNixUtilities.runOnAWT(() -> showErrorsButton.setVisible(true));
			}
		};
		System.setErr(errorNotifier);

		// System.out here is already the console stream, so log records go to the console too.
		MileNix.logger.addHandler(new MyConsoleHandler(System.out));

		console.setDefaultScriptEngine();
	}

	public void initProject(File inputDir) {
		settingsWindow.generalPanel.directory.setText(inputDir.getAbsolutePath());		
		if (Config.getConfig().getOutputDirectoryLocation() == Config.OutputDirectoryLocation.web) {
			File webDir = new File(Config.getConfig().getWebDirectory());
			// The output folder is named after the input folder inside the web directory.
			File outputDir = new File(webDir, inputDir.getName());
			settingsWindow.generalPanel.outputDirectory.setText(outputDir.getAbsolutePath());
		}
		File projectFile = new File(inputDir, "milenix-settings.jap");
		projectChooser.setSelectedFile(projectFile);
		if (projectFile.exists()) { // There is a configuration to load                            
			loadProject(projectFile);              
		} else { // New project
			// With no project file, the settings currently in the UI become the new project's
			// settings.
			ui2Engine();
		}
		setTitle();
		initView();
		fixUIdisabling();
	}

	private static void log(String s) {
		System.out.println(s);
	}

	void showAboutBox() {
		JAboutWindow dlg = new JAboutWindow(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centres the dialog on the frame: a 1000 px wide frame at x = 50 and a 400 px dialog give
		// x = 350.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	public void doExit() {
		if (exitOnClose) {
			try {
				// While the tray icon is visible, closing only hides the window. An unsupported
				// tray falls through to the normal exit.
				if (MileNixTrayIcon.getInstance().isVisible()) {
					setVisible(false);
					return;
				}
			} catch (UnsupportedOperationException ignored) {
			}
			// Each prompt can cancel the exit, leaving the application running.
			if (!askProjectSave(Msg.get("ui.exitMenu"))) {
				return;
			}
			if (!askStopSharing()) {
				return;
			}
			albumExplorer.rememberLastLocation();
			if (PluginManager.onExit()) {
				if (preferencesWindow.rememberWindowBounds.isSelected()) {
					// Bounds are recorded only in the normal state, so maximized bounds never
					// replace the restored size.
					if (getExtendedState() == Frame.NORMAL) {
						preferencesWindow.windowBounds = getBounds();
					}
					cfg.setWindowState(getExtendedState());
					if (Platform.isMac()) {
						if (MacUtilities.isFullScreen(this)) {
							// -1 marks macOS full screen, which overrides the extended state
							// stored above.
							cfg.setWindowState(-1);
						}
					}

					cfg.setDividerLocation(albumExplorer.splitPane.getDividerLocation());
					cfg.setFolderPropertiesWidth(albumExplorer.folderPropertyPanel.getWidth());
					preferencesWindow.savePreferences();
				}
				albumExplorer.browserPanel.dispose();
				// Reached only if the plugins agree to exit; otherwise the window stays open.
				System.exit(0);
			}
		}
	}


	protected void processWindowEvent(WindowEvent e) {
		// The closing event is never passed to super, so the window closes only through doExit.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (preferencesWindow.rememberWindowBounds.isSelected()) {
				WindowUtilities.saveBounds(this);
			}
			doExit();
		} else {
			super.processWindowEvent(e);
		}
	}

	void makeAlbum() {
		makeAlbum(null, false);
	}

	void makeAlbum(Boolean forceRebuild, boolean forceVideoProcessing) {
		if (Config.getConfig().isBackgroundMode()) {
			multiMaker.makeCurrentProjectInBackground(forceRebuild, forceVideoProcessing, false);
		} else {
			doMakeAlbum(forceRebuild, forceVideoProcessing, preferencesWindow.closeProgressDialog.isSelected());
		}
	}
}
