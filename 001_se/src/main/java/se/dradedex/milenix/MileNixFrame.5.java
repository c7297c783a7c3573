package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.JFXPanel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import net.milenix.UsageCounters;
import net.milenix.browser.WebBrowser;
import net.milenix.component.RememberedName;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.URLChecker;
import se.dradedex.util.VersionNumber;

@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    public final MileNixContext context = MileNixContext.getInstance(this);

    private BooleanProperty projectLoadedProperty = new SimpleBooleanProperty(false);

    public final BeanBinder binder = new BeanBinder();

	public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);
	public final UndoHandler undoHandler = UndoHandler.getInstance();

	private Thread updateCheckerThread = null;
	private ProjectSettings previousProjectSettings = null;


	public MileNixFrameActions actions = new MileNixFrameActions();
	public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);

	NotificationManager notificationManager = new NotificationManager();
    public MileNixExplorer albumExplorer;
    public MileNixFrameMenus frameMenus;
	JShareWindow shareWindow;
    public JSettingsWindow settingsWindow;
	public JProgressDialog progressDialog;

    public JStackLabel statusBar;

    public AlbumBean engine;
    private File editDirectory;
    public FileChooser projectChooser;

	boolean exitOnClose;

    PreviewServer previewServer;
	ProjectSettings freeSettings;

	public void ui2Engine(AlbumBean engine) throws BeanBinderException {
		// Without a valid license, only the directories, skin and style come from the UI. All
		// other settings come from freeSettings.
		if (!context.getLicenseManager().isLicenseValid() && freeSettings != null) {
			freeSettings.main.put("directory", settingsWindow.generalPanel.directory.getText());
			freeSettings.main.put("outputDirectory", settingsWindow.generalPanel.outputDirectory.getText());
			freeSettings.main.put("skin", mainSettingsPanel.getSelectedSkin());
			String style = mainSettingsPanel.getSelectedStyle();
			// A null style leaves the style already held in freeSettings in place.
			if (style != null)
				freeSettings.main.put("style", style);
			BeanBinder.setProperties(engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		}
		else {
			binder.writeModel(engine);
			skinUI2Engine(engine);
			engine.setUserVariables(settingsWindow.userVariablesTable.getMap());
			// While the table is disabled, the engine keeps its existing video parameters.
			if (settingsWindow.videosPanel.videoParametersTable.isEnabled())
				engine.setVideoParameters(settingsWindow.videosPanel.videoParametersTable.getData());
		}
		// Applied in both branches. Preferences are set last, so they win over same-named
		// properties set earlier.
		albumExplorer.editor.saveState();
		BeanBinder.setProperties(engine, preferencesWindow);
	}

    public void fixUIdisabling() {
        actions.saveProjectAction.setEnabled(projectChooser.getSelectedFile() != null);
        actions.duplicateProjectAction.setEnabled(projectChooser.getSelectedFile() != null);
        directorySelected();
    }


    void directorySelected() {
        // Both the image directory and the output directory must be non-empty. "ready" also
        // requires that no album is being made.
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
        // Viewing needs only existing output files, not "ready", so the album can be viewed while
        // a build runs.
        actions.viewAlbumAction.setEnabled(selected && hasFiles);
        actions.phonePreviewerAction.setEnabled(selected && hasFiles && Config.getConfig().isServerBasedPreview());
        actions.publishAction.setEnabled(ready && hasFiles && !albumExplorer.browserPanel.isRebuilding());
    }

    private boolean albumDirHasFiles() {
        File dir = new File(settingsWindow.getOutputDirectory());
        // A relative output directory is resolved against the image directory, e.g. "album" under
        // "/photos" gives "/photos/album".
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

	public void initView() {
		File f = new File(settingsWindow.getDirectory());
		// The tree is rebuilt only when the directory changes. The same directory keeps the
		// current tree and undo history.
		if (editDirectory == null || !editDirectory.equals(f)) {
			editDirectory = f;
			AlbumObjectFactory factory = new AlbumObjectFactory(engine) {
				@Override
				public AlbumFileFilter getFileFilter() {
					// The filter is created once and cached. The resource directory is removed
					// from the ignored directories so this filter does not skip it.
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
			// Undo history is discarded because its edits refer to the previous tree.
			undoHandler.discardAllEdits();
			actions.updateCollaborationActions();
			firePropertyChange("rootFolder", null, root);
			// A project counts as loaded only when the root yields a non-null child list.
			projectLoadedProperty.set(root != null && root.getChildren(false) != null);
		}
	}	

	void checkForUpdates(final boolean onStartup) {
		updateCheckerThread = new Thread("UpdateChecker") {
			public void run() {
				String padVersion;
				try {
    			    statusBar.pushText(Msg.get("ui.updateCheckInfo"));
		            padVersion = MileNixSite.getTrueInstance().getClientVersion();
		            // Only a strictly newer published version prompts the user. Answering yes
		            // opens the upgrade page and exits the application.
		            if (new VersionNumber(padVersion).compareTo(new VersionNumber(AlbumBean.getInternalVersion())) > 0) {
						LicenseManagerImpl mgr = (LicenseManagerImpl) MileNixContext.getInstance().getLicenseManager();
						String msg = Msg.get("ui.newUpdateAvailable", padVersion, mgr.isLicenseValidFor(padVersion)?Msg.get("ui.freeUpdate"):Msg.get("ui.updateNotFree"));
						int answer = JOptionPane.showConfirmDialog(MileNixFrame.this, msg, Msg.get("ui.checkForUpdatesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
						if (answer == JOptionPane.YES_OPTION) {
							String uic = "";
							// The UIC parameter is added only for a valid license with a non-null
							// UIC.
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
                    // Failures of the automatic startup check stay silent. Only a check the user
                    // asked for reports them.
                    if (!onStartup) {
                        ex.printStackTrace(System.err);
						JOptionPane.showMessageDialog(MileNixFrame.this, ex.toString(), Msg.get("ui.checkForUpdatesTitle"), JOptionPane.ERROR_MESSAGE);
					}
				}
				finally {
					// Always removes the status text pushed above, even after an exception.
					statusBar.popText(Msg.get("ui.updateCheckInfo"));
				}
			}
		};
		// Daemon thread, so a pending check never keeps the JVM alive on exit.
		updateCheckerThread.setDaemon(true);
		updateCheckerThread.start();
	}

	/**
	 * Prepare a window and position it relative to the frame
	 *
	 * @param win Window to prepare
	 */
	void prepareWindow(Window win) {
		// An already visible window is only raised, keeping its size and position.
		if (win.isShowing())
			win.toFront();
		else {
			win.pack();
			Dimension windowPreferedSize = win.getPreferredSize();
            GraphicsConfiguration gc = this.getGraphicsConfiguration();
            Rectangle sb = gc.getBounds();
            // On the default screen the maximum window bounds are used instead of the full screen
            // bounds. Other screens use their full bounds.
            if (gc.getDevice() == GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice())
                sb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			// Each side is clamped to the screen, e.g. preferred 1400x900 on 1280x800 gives
			// 1280x800.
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
		Point refLoc = ref.getLocationOnScreen();
		Dimension refSize = ref.getSize();
		Dimension compSize = comp.getSize();
		// Example: ref at x=100, width 800, comp width 400 gives (800-400)/2+100 = 300. A comp
		// wider than ref gets a smaller offset that can fall left of ref.
		int xpos = (refSize.width - compSize.width) / 2 + refLoc.x;
		int ypos = (refSize.height - compSize.height) / 2 + refLoc.y;
		comp.setLocation(xpos, ypos);
	}

	/**
	 * Width and height are taken independently, so the result may match neither argument.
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
		if (settingsWindow == null)
			return null;
		// A JavaFX skin UI returns its scene root, or null while no scene is set.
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

	private static boolean isJustPreferences(Properties props) {
		// Properties without a "skin" key count as preferences only.
		return !props.containsKey("skin");
	}

	void setPreviousProjectSettings(ProjectSettings projectSettings) {
		previousProjectSettings = projectSettings;
	}

    private void showBrowserErrorMessage() {
        JOptionPane.showMessageDialog(this, Msg.get("browser.notWorking"), Msg.get("browser.notWorkingTitle"), JOptionPane.ERROR_MESSAGE);
    }

    public void openInBrowser(String urlString) {
        try {
            openInBrowser(new URL(urlString), null);
        }
        catch (MalformedURLException ex) {
            // The dialog shows the offending URL string rather than the parser's message.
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

    void openInBrowser(AlbumProject ap, URL url, Boolean useInternal, int modifiers) {
		// Server-based preview takes precedence. When it succeeds, fileURL becomes false and the
		// local web server mapping below is skipped. When it fails, the file URL falls through
		// unchanged.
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
		if (fileURL && Config.getConfig().getLocalServerURL().length() > 0) { // local web server configured?
			try {
				File f = new File(url.toURI());
				String relPath = IO.relativePath(f, new File(Config.getConfig().getWebDirectory()));
				// A relative path that climbs out with "../" means the file lies outside the web
				// directory. Such a file stays a file URL.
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
			// A null useInternal means the configured preview mode decides. Every mode except
			// external uses the integrated browser.
			if (useInternal == null)
                useInternal = (Config.getConfig().getPreviewMode() != Config.PreviewMode.external);
            // Shift takes precedence over the internal or external choice. The phone previewer
            // needs an http(s) URL, so a file URL only gets a beep and a hint.
            if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
                if (url.getProtocol().startsWith("http"))
                    JPhonePreviewer.showDialog(this, this, url);
                else {
                    Toolkit.getDefaultToolkit().beep();
                    JOptionPane.showMessageDialog(this, Msg.get("ui.activateEmbeddedWebServer"), Msg.get("ui.phonePreviewer"), JOptionPane.OK_OPTION);
                }
            }
			else if (useInternal) {
				Preferences prefs = Preferences.userNodeForPackage(WebBrowser.class);
				long now = System.currentTimeMillis();
				// Runs when more than 90 days (7,776,000,000 ms) have passed since
				// "evaluationStart". When the key was never stored the default of 0 makes the gap
				// huge, so the first preview starts a new window. Starting a window also resets
				// the preview counter.
				if (now - prefs.getLong("evaluationStart", 0L) > 90 * 24 * 3600 * 1000L) { // three months
					prefs.putLong("evaluationStart", now);
					UsageCounters.reset("internalPreviews");
				}
				// Right after a reset this reads back the value just stored, so evStart equals
				// now.
				long evStart = prefs.getLong("evaluationStart", now);
				Tracer.getInstance().trace("integrated browser use");
				// Reports only when all three hold: at least 5 previews in the current window, no
				// earlier report, and more than 30 days (2,592,000,000 ms) since the window began.
				// The flag is set in the callback, so later previews don't report again.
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
			// Converted to an unchecked exception so callers need not handle it.
			throw new RuntimeException(ex); // should not happen
		}
	}

	private void openWithInternalBrowser(URL url, boolean local) throws IOException {
        // Local files skip the HTTP check. Remote URLs open only when the response code is below
        // 401, so 400 still passes.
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

    public File getIndexFile() {
        File dir = new File(settingsWindow.getOutputDirectory());
        if (!dir.isAbsolute())
            dir = new File(settingsWindow.getDirectory(), settingsWindow.getOutputDirectory());
        File rootDir = dir;
        File indexFile = new File(dir, settingsWindow.indexPageName.getText() + settingsWindow.pageExtension.getText());
        return indexFile;
    }

    /**
     * Returns false only when the user declines to build. After agreeing, it returns true at once
     * and the preview opens when album creation finishes.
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
                    // The listener removes itself, so it reacts to one build only.
                    removeMileNixListener(this);
                }
            });
            actions.makeTestAction.actionPerformed(null);
            return true;
        }
        return true;
	}

	private static boolean isScreenMenuBar() {
		return Boolean.valueOf(System.getProperty("apple.laf.useScreenMenuBar", "false"));
    }

	void setProjectName(String newName) {
		AlbumProject ap = getCurrentProject();
        File oldProjectFile = ap.getProjectFile();
		// The new name keeps the project's folder and gets the ".jap" extension. The recent-files
		// entry is replaced to match.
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

    private URL prepareServerBasedPreview(AlbumProject ap, File indexFile) throws Exception {
        Set<Share> shares = previewServer.getShares();
        String shareName = "/" + ap.getName();
        Share previewShare = new Share(indexFile.getParent(), shareName, true);
        // Removing first matters because Set.add keeps an existing equal element. This way the new
        // share is the one stored.
        shares.remove(previewShare);
        shares.add(previewShare);
        previewServer.setShares(shares, "no-cache,must-revalidate");
        if (!previewServer.isRunning()) {
            try {
                // An unparsable port setting is ignored and the server keeps its current port.
                int port = Integer.parseInt(Config.getConfig().getPreviewServerPort());
                previewServer.setPort(port);
            }
            catch (NumberFormatException e) {}
            previewServer.start();
        }
        String indexPath = shareName;
        indexPath = IO.combinePaths(indexPath, indexFile.getName());
        // Falls back to the local host address when the server reports no host.
        return new URL("http",
                previewServer.getHost() != null ? previewServer.getHost() : NetUtil.getLocalHostAddress(),
                        previewServer.getPort(),
                        IO.urlEncode(indexPath));
    }
}
