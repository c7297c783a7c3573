package se.dradedex.milenix;

import digfx.util.FXBinder;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import javafx.scene.Parent;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import net.milenix.OutputFormat;
import net.milenix.component.RememberedName;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.NameValue;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.StringUtil;
import se.dradedex.util.WorkCounter;

@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

	public final MileNixContext context = MileNixContext.getInstance(this);

	/**
	 * Binds GUI elements with specific names to engine properties
	 */
	public final BeanBinder binder = new BeanBinder();

	/**
	 * The Preferences window
	 */
	public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);

	private ProjectSettings cleanProjectSettings = null;
	private ProjectSettings previousProjectSettings = null;

	/**
	 * The mileNix Explorer
	 */
	public MileNixExplorer albumExplorer;

	/**
	 * Menus
	 */
	public MileNixFrameMenus frameMenus;

	/**
	 * Actions
	 */
	public MileNixFrameActions actions = new MileNixFrameActions();

	/**
	 * The Settings window
	 */
	public JSettingsWindow settingsWindow;

	/**
	 * Status bar
	 */
	public JStackLabel statusBar;

	/**
	 * The main settings panel
	 */
	public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);

	JChangeStatus changeStatus = new JChangeStatus(this);

	public final WaitCursor waitCursor;

	public AlbumBean engine;
	private File editDirectory;

	public FileChooser projectChooser;

	boolean loadHints;
	boolean loadingProject;

	private Properties previousSettings;
	private Properties appliedHints;
	private ScheduledFuture markAsCleanFuture;
	private final PropertyChangeListener markAsCleanListener;
	WorkCounter configureCounter;

	/**
	 * Settings applied to the engine while no valid license is present
	 */
	ProjectSettings freeSettings;

	/**
	 * Applies layout specific hints from the skin layout file
	 */
	void applyHints() {
		// Thumbnails are switched on whether or not layout hints are applied.
		engine.setMakeThumbs(true);
		if (preferencesWindow.useLayoutHints.isSelected() && loadHints) {
			try {
				// During project loading the UI and engine are synced by doLoadProject itself, so
				// both ui2Engine here and engine2UI in finally are skipped.
				if (!loadingProject) {
					ui2Engine();
				}
				if (preferencesWindow.restorePreviousSettings.isSelected()
						&& previousSettings != null) {
					// Keys whose engine value no longer matches the hints applied last time were
					// changed by the user. Dropping them from previousSettings keeps those edits
					// when the earlier values are restored.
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
				if (preferencesWindow.restorePreviousSettings.isSelected()) {
					// Snapshot the current values, before the new hints overwrite them, so the
					// next skin switch can put them back.
					Properties allSettings = BeanBinder.getProperties(engine,
							false);
					previousSettings = filterProperties(allSettings,
							hints.keySet());
				}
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
		File oldImageDir = new File(settingsWindow.getDirectory());
		File oldProjectDir = getProjectDir();
		File projectDir = new File(oldProjectDir.getParentFile(), newName);
		// listFiles returning non-null confirms the renamed path is a readable directory.
		if (oldProjectDir.renameTo(projectDir)
				&& projectDir.listFiles() != null) {
			String directory = oldImageDir.getAbsolutePath();
			// String.replace swaps every textual occurrence of the old project path. An image
			// directory outside the project directory is left unchanged.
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
			if (projectFile.exists()) {
				// Have to change the paths in the project file, if it exists
				Properties props = MileNixUtilities.importProject(projectFile);
				props.setProperty("directory", directory);
				props.setProperty("outputDirectory", outputDirectory);
				// The remote directory is cleared in both the stored file and the engine.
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
		// Compare before touching the directory field, because setting its text below changes what
		// getDirectory returns. If image and output directory were the same, the output directory
		// follows the new name.
		boolean sameDir = settingsWindow.getDirectory().equals(
				settingsWindow.getOutputDirectory()); // Test for this before
														// renaming anything
		File currentImageDirectory = new File(settingsWindow.getDirectory());
		File newImageDirectory = new File(currentImageDirectory.getParent(),
				newImageDirectoryName);
		File currentProjectFile = projectChooser.getSelectedFile();
		File projectFile = currentProjectFile;
		// Only the directory fields and the project file are updated here, and the method always
		// returns true.
		settingsWindow.generalPanel.directory.setText(newImageDirectory
				.getAbsolutePath());
		settingsWindow.generalPanel.directory.repaint();
		if (sameDir) {
			settingsWindow.generalPanel.outputDirectory
					.setText(newImageDirectory.getAbsolutePath());
		}
		// The project file moves with the image directory only when it sits directly inside it.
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
		editDirectory = null;
		// Loading the default project file skips the save prompt.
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
		// Per-project state is cleared first. workStarted is always paired with workDone in
		// finally.
		freeSettings = null;
		cleanProjectSettings = null;
		abortCurrentSkinLoading();
		configureCounter.workStarted();
		Properties props = null;
		boolean loaded = false;
		try {
			try (WaitCursor.WaitToken token = waitCursor.getToken()) {
				if (!projectFile.equals(AlbumProject.defaultProjectFile)) {
					Tracer.getInstance().trace("open project",
							AlbumProject.getName(projectFile));
				}
				loadingProject = true;
				firePropertyChange("projectLoading", null, null);
				setupNewEngine();
				props = MileNixUtilities.importProject(projectFile);
				BeanBinder.setProperties(engine, props);
				engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
				engine.setUserVariables(MileNixUtilities.getUserVariables(props));
				File imageDirectory = new File(engine.getDirectory());
				// A directory recorded in the file that no longer exists means the project file
				// was moved. Its own folder is then taken as the image directory.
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
				// The default project file also holds application configuration and preferences,
				// which are restored here.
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
				// Layout hints stay disabled while the skin is selected below, so they don't
				// overwrite the settings just read from the file. Only a preferences-only file
				// lets hints apply. The finally block always resets loadHints to true.
				if (!isJustPreferences(props)) {
					loadHints = false;
				}
				if (!engine.getSkinDir().exists()) {
					int answer = JOptionPane.showConfirmDialog(this,
							Msg.get("ui.missingSkin", engine.getSkin()),
							Msg.get("ui.missingSkinTitle"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.ERROR_MESSAGE);
					if (answer == JOptionPane.YES_OPTION) {
						// Download missing skin
						SkinManager sm = new SkinManager();
						// The callback runs doLoadProject rather than loadProject, so the user is
						// not asked again to save. This load carries on with the missing skin.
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
				// Removing before adding keeps the listener from being registered twice across
				// repeated loads. A pending mark-as-clean task from the previous load is cancelled
				// without interrupting it.
				removePropertyChangeListener("skinLoaded", markAsCleanListener);
				if (markAsCleanFuture != null) {
					markAsCleanFuture.cancel(false);
					markAsCleanFuture = null;
				}
				addPropertyChangeListener("skinLoaded", markAsCleanListener);
				mainSettingsPanel.skin
						.setActionCommand("comboBoxChangedDuringProjectLoading");
				mainSettingsPanel.setSelectedSkin(engine.getSkin());
				engine2UI();
				albumExplorer.selectRootFolderInTreeView();
				if (engine.isNotifyNotes() && engine.getNotes().length() > 0) {
					JNotification n = new JNotification();
					n.setType(JNotification.Type.TIP);
					JHtmlBox box = new JHtmlBox(
							Msg.get("ui.projectHasNotes", "about:blank")) {
						@Override
						protected void linkActivated(HyperlinkEvent e) {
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
				// Cleared before projectLoaded fires, so listeners see loading as finished.
				loadingProject = false;
				firePropertyChange("projectLoaded", null, null);
				loaded = true;
			}
		} catch (IOException ex) {
			engine2UI();
			setCursor(Cursor.getDefaultCursor());
			Debug.showErrorDialog(this, ex);
		} catch (HeadlessException | BeanBinderException t) {
			statusBar.setText(t.getMessage());
			setCursor(Cursor.getDefaultCursor());
			Debug.showErrorDialog(this, t);
		} finally {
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

	File getSkinDefaultsFile() {
		return new File(MiniConfig.getMiniConfig().configDir, engine.getSkin()
				+ "-defaults.jap");
	}

	void saveAsSkinDefault() {
		try {
			ui2Engine();
			ProjectSettings settings = getProjectSettings();
			File defaultsFile = getSkinDefaultsFile();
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
		String fileName = projectFile.getName();
		// The check is case-sensitive, for example "trip" becomes "trip.jap" and "trip.JAP"
		// becomes "trip.JAP.jap".
		if (!fileName.endsWith(".jap")) {
			fileName += ".jap";
		}
		projectFile = new File(projectFile.getParentFile(), fileName);
		try {
			ui2Engine();
			markAsClean();
			ProjectSettings settings = getProjectSettings();
			// The default project stores config and preferences but no image or remote directory.
			if (projectFile.equals(AlbumProject.defaultProjectFile)) {
				BeanBinder.getProperties(Config.getConfig(), settings.main);
				PropertyBinder.getProperties(preferencesWindow, settings.main);
				settings.main.remove("directory");
				settings.main.remove("remoteDirectory");
			} else {
				// A project saved inside its own image directory is flagged with ignoreDirectory.
				if (projectFile.getParentFile().equals(
						new File(engine.getDirectory()))) {
					settings.main.put("ignoreDirectory", "true");
				}
				frameMenus.fileMenuRecentFilesMenu.addFile(projectFile);
				actions.saveProjectAction.setEnabled(true);
				projectChooser.setSelectedFile(projectFile);
				setTitle();
				AlbumProject ap = getCurrentProject();
				ap.setProjectFile(projectFile);
				albumExplorer.albumManager.setCurrentProject(ap);
				if (preferencesWindow.backupProjects.isSelected()
						&& projectFile.exists()) {
					// The backup is taken before overwriting, for example "album.jap" is copied to
					// "album.jap.bak".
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
			// The check is case-sensitive, and anything not starting with "http:" or "https:"
			// counts as owned.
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
					// Only hosts are compared, so scheme, port and path are ignored.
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
	 * Strips values tied to one particular album so they aren't carried into another.
	 */
	static void removeProjectSpecific(Properties props) {
		props.remove("directory");
		props.remove("outputDirectory");
		props.remove("accountProfileName");
		props.remove("remoteDirectory");
		props.remove("albumAddress");
		props.remove("notes");
	}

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
			// Splits on commas with optional surrounding spaces, for example "logoName , header"
			// removes "skin.logoName" and "skin.header".
			for (String v : preventCopy.split(" *,\\ *")) {
				props.remove("skin." + v);
			}
		}
		BeanBinder.setProperties(engine, props);
		engine.setSkinVariables(MileNixUtilities.getSkinVariables(props));
		engine.setUserVariables(MileNixUtilities.getUserVariables(props));
		try {
			// The skin is selected with hints disabled so imported values aren't replaced. Both
			// flags are restored even if selection throws.
			loadHints = false;
			loadingProject = true;
			mainSettingsPanel.setSelectedSkin(engine.getSkin());
		} finally {
			loadHints = true;
			loadingProject = false;
		}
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
				// After a download the UI refresh and status message happen in the callback.
				// Declining falls through to refresh now with the skin missing.
				return;
			}
		}
		// Quick mode detaches the skin combo's listener while the model is read, so setting the
		// skin field doesn't trigger skin-change handling.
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
		// The name comes from the project file's parent directory, made web-safe. It is empty when
		// no project file is selected.
		return (projectFile != null) ? IO.webSafe(projectFile.getParentFile().getName()) : "";
	}

	/**
	 * Returns the project dir
	 * 
	 * @return the project dir (null if no project dir exists)
	 */
	public File getProjectDir() {
		// Returns null both before projectChooser exists and when no file is selected.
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

	void engine2UI(boolean quick) {
		try {
			if (quick) {
				mainSettingsPanel.skin
						.removeActionListener(mainSettingsPanel.skinSelectedActionListener);
			}
			settingsWindow.userVariablesTable.clear();
			// TreeMap orders user variables by key for the table.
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
			// A skin UI is either a Swing JComponentHolder or a JavaFX Parent, and any other type
			// is skipped.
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

	void applySettings() {
		// Old values are captured before ui2Engine so changes can be detected afterwards.
		boolean oldVisibleOnProfiePage = engine.isVisibleOnProfilePage();
		String oldWebPassword = engine.getWebPassword();
		File oldOutputDirectory = engine.getOutputDir();
		ui2Engine(); // Update engine with current settings
		File outputDirectory = engine.getOutputDir();
		// The move is offered only when the old output directory exists.
		if (!outputDirectory.equals(oldOutputDirectory)
				&& oldOutputDirectory.exists()) {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get(
					"ui.outputDirectoryChangedPrompt",
					outputDirectory.getAbsolutePath()), Msg
					.get("ui.outputDirectoryChangedTitle"),
					JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				boolean success = oldOutputDirectory.renameTo(outputDirectory);
				// If the rename fails because the target exists, the target is deleted and the
				// rename retried. File.delete only removes a file or an empty directory.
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

	@Override
	public void ui2Engine() throws BeanBinderException {
		ui2Engine(engine);
		// Refreshed after the engine update so the change status reflects the new values.
		changeStatus.refresh();
	}

	public void skinUI2Engine(AlbumBean engine) {
		// Without a valid license, stored freeSettings replace whatever the skin UI holds.
		if (!context.getLicenseManager().isLicenseValid() && freeSettings != null) {
			BeanBinder.setProperties(engine, freeSettings.main);
			engine.setSkinVariables(freeSettings.skin);
		} else {
			Map vars = getSkinUIVariables();
			// A null map, from an unrecognized skin UI, leaves the engine's skin variables
			// unchanged.
			if (vars != null) {
				engine.setSkinVariables(vars);
			}
		}
	}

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

}
