package se.dradedex.milenix;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.script.ScriptException;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import net.milenix.component.RememberedName;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.io.ChainedDirectory;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.NameValue;
import se.dradedex.util.ReportingThread;
import se.dradedex.util.VersionNumber;

@RememberedName("Main window")
 public class MileNixFrame extends EasyJFrame implements MileNixWindow {

	public final MileNixContext context = MileNixContext.getInstance(this);
	public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);


	private ReportingThread processThread = null;
	private Thread updateCheckerThread = null;


	Config cfg = Config.getConfig();

	private ProjectSettings cleanProjectSettings = null;

	private ProjectSettings previousProjectSettings = null;


	public MileNixFrameActions actions= new MileNixFrameActions();
	public JMainSettingsPanel mainSettingsPanel = new JMainSettingsPanel(this);

	JChangeStatus changeStatus = new JChangeStatus(this);

	public JProgressSpinner progressSpinner = new JProgressSpinner();


	JPreviewPanel previewPanel = new JPreviewPanel();

    public MileNixExplorer albumExplorer;
	public JSettingsWindow settingsWindow;

	public JProgressDialog progressDialog;
	public JStackLabel statusBar;
	public AlbumBean engine;
	StringBuffer errorBuffer;
	public FileChooser projectChooser;
	boolean loadHints;
	VersionNumber skinVersion;

	private void doMakeAlbum(Boolean forceRebuid, boolean forceVideoProcessing, boolean closeWhenFinished) {

		// When a text field owns focus, focus is moved away first so its focus-lost handling runs
		// before ui2Engine reads the settings. The call is then retried from the event queue after
		// the focus change.
		KeyboardFocusManager kfm=KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component fo = kfm.getFocusOwner();
		if( fo instanceof JTextComponent) {
			fo.transferFocus();
			fo.requestFocusInWindow();
			SwingUtilities.invokeLater( () -> doMakeAlbum(forceRebuid, forceVideoProcessing, closeWhenFinished));
			return;
		}

		NameValue<SkinInfo> skin = (NameValue<SkinInfo>)mainSettingsPanel.skin.getSelectedItem();
		VersionNumber version = skin.value.getVersion();


		// The selected skin is newer than the loaded one. The skin is reloaded first, and the make
		// is retried once the "skinLoaded" event fires.
		if( version.compareTo(skinVersion) > 0 ) {
			PropertyChangeListener listener = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// The listener removes itself so that each reload triggers at most one retry.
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

		// The worker thread locks the same monitor before generating. It therefore cannot start
		// building until this method leaves the block.
		synchronized(MileNix.initializedOkMonitor) {
			// Captured before ui2Engine so that a changed output directory can be detected below.
			File oldOutputDir=engine.getOutputDir();
			ui2Engine();
			File imageDir = new File(engine.getDirectory());
			File outputDir = engine.getOutputDir();
			// Originals are included but not copied, and the output directory is neither the image
			// directory nor matched by IO.isSubdirectoryOf(imageDir, outputDir).
			if (!imageDir.equals(outputDir) && !IO.isSubdirectoryOf(imageDir, outputDir) && settingsWindow.includeOriginals.isSelected() && !settingsWindow.isCopyOriginals()) {
				// Defaults to 1 (continue), so with warnings turned off no question is asked.
				int res=1;
				if (Config.getConfig().isShowWarnings()) {
					res=messageBox(Msg.get("ui.externalLinksWarning"), 19, Msg.get("ui.makeAlbum") );
				}
				// Only a result of 1 continues the make.
				if (res != 1) {
					return;
				}
			}
			if( !outputDir.equals(oldOutputDir) ) {
				int res = messageBox(Msg.get("ui.makeAlbumInfo",outputDir), 3,Msg.get("ui.makeAlbum") );
				if( res != 1) return;
			}
			if (!structureChangeCheck()) {
				return;
			}
			try {
				if( preferencesWindow.saveOnMakeAlbum.isSelected() && projectChooser.getSelectedFile()!=null ) {
					saveProject(projectChooser.getSelectedFile());
				}
				SignInManager manager = SignInManager.getInstance();
				if( manager.isSignedIn()) {
					engine.setUserName(manager.getUserName());
				}
				else {
					engine.setUserName(null);
				}
				// A null value means a smart make (see the worker). Otherwise, true rebuilds
				// everything instead of appending.
				if( forceRebuid != null ) {
					engine.setAppendImages(!forceRebuid);
				}
				engine.setForceVideoProcessing(forceVideoProcessing);

				// On a single-core machine the engine's own core setting is left unchanged.
				if (Runtime.getRuntime().availableProcessors() > 1) {
					engine.setCpuCores((Integer)preferencesWindow.cpuCores.getSelectedItem());
				}

				fireAlbumCreationStarted(new MileNixEvent(this));

				// A non-null processThread means a make is already running. The field is cleared
				// again when the worker ends.
				if (processThread==null) {
					processThread = new ReportingThread("Make album thread") {
						@Override
						public void run() {
							try {
								// Starts empty for each run. The errorOccured listener fills it,
								// and it is shown after the run ends.
								errorBuffer = new StringBuffer();
								dismissNotifications();
								actions.makeAction.setEnabled(false);
								actions.publishAction.setEnabled(false);
								progressSpinner.workStarted();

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
								if (closeWhenFinished) progressDialog.setVisible(false);
								else SwingUtilities.invokeAndWait(progressDialog::setDialogToFinishedState);

								processThread = null;
								changeStatus.refresh();
							}
							catch( Error|RuntimeException|IOException|InterruptedException|InvocationTargetException|ScriptException|ElementException t ) {
								progressDialog.setVisible(false);
								processThread = null;
								// Aborts are expected outcomes and are not traced as crashes.
								if( ! (t instanceof OperationAbortedException) ) {
									Tracer.getInstance().trace("crash",t,t.toString(),
										"action:make album",
										"skin:" + engine.getSkin(),
										"class:"+t.getClass());
								}
								// The exception is rethrown so the catches below dispatch on its
								// type. A CircularFolderReferenceException cause is thrown in
								// place of its wrapper.
								try {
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
									actions.settingsAction.actionPerformed(null);
								}
								catch (IOException ex) {
									ex.printStackTrace(System.err);
									messageBox(ex.toString(),32);
									statusBar.setText(ex.getMessage());
								}
								catch( OperationAbortedException ex) {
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
								// The nested finally blocks make sure publishing is re-enabled and
								// the UI is resynced from the engine even if a finish listener
								// throws.
								progressSpinner.workDone();
								try {
									fireAlbumCreationFinished(new MileNixEvent(this));
								} finally {
									actions.publishAction.setEnabled(true);
									try {
										// This runs on the worker thread, so the UI update is
										// passed to the event thread. The worker waits for it
										// before showing any error summary.
										SwingUtilities.invokeAndWait(() -> {
											engine2UI(true);
											directorySelected();
										});
									} catch (InterruptedException|InvocationTargetException ex) {
										ex.printStackTrace(System.err);
									}
								}
							}

							// The summary is shown only after the finally blocks, so the UI has
							// already been refreshed.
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
					// As a daemon, the worker does not keep the JVM alive when the application
					// exits.
					processThread.setPriority(Thread.MIN_PRIORITY);
					processThread.setDaemon(true);

					// Cleared before start so that an abort from an earlier run does not stop this
					// one.
					progressDialog.abort = false;
					processThread.start();
				}
				else {
					processThread = null;
				}
			}
			catch (BeanBinderException ex) {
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

	void setPreviewImage() {
		NameValue<SkinInfo> skin = (NameValue<SkinInfo>)mainSettingsPanel.skin.getSelectedItem();
		String style = mainSettingsPanel.getSelectedStyle();
		if( skin == null || style == null ) return;

		setPreviewImage( skin.value,style);

	}

	void setPreviewImage(SkinInfo skinInfo,String style) {
		ImageIcon preview = skinInfo.getPreview(style);
		if( preview != null ) {
			previewPanel.setImage( preview );
		}
		else {
			previewPanel.setText(Msg.get("ui.noPreviewAvailable"));
		}
	}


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
		// runOnAWT is used because skin loading calls this off the event thread.
		MileNixUtilities.runOnAWT(() -> settingsWindow.setSkinUI(ui));
	}

	void markAsClean() {
		try {
			// Both snapshots share the same object. Later change checks compare against this
			// state.
			cleanProjectSettings = previousProjectSettings = getProjectSettings();
		} catch( Exception ex ) {
			throw new RuntimeException(ex);
		}
	}

	void markSkinAsClean() {
		if( cleanProjectSettings != null ) {
			// Only the skin variables of the existing clean snapshot are replaced. The rest stays
			// as it was.
			cleanProjectSettings.skin = engine.getSkinVariables();
		}
		else {
			cleanProjectSettings = previousProjectSettings = getProjectSettings();
		}
	}
	public void reloadSkin() {
		abortCurrentSkinLoading();
		try {
			ui2Engine();
			// Hints are suppressed while the skin reloads. The finally block turns them back on
			// even if the reload throws.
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

	private static Throwable getRootCause(Throwable t) {
		while( t.getCause() != null ) {
			t = t.getCause();
		}
		return t;
	}

	public boolean newProject() {
		// When the default project file exists, it serves as the template for the new project.
		if( newProject(AlbumProject.defaultProjectFile.exists() ? AlbumProject.defaultProjectFile : null) ) {
			JNewProjectDialog newProjectDialog = new JNewProjectDialog(this);
			show(newProjectDialog);
			// Returns true only if the new-project dialog was not cancelled.
			return ! newProjectDialog.isCancelled();
		}
		return false;
	}

	AlbumBean setupNewEngine() {
		engine = new AlbumBean();
		context.setEngine(engine);
		engine.setCurrentProject(getCurrentProject());
		engine.addAlbumBeanListener(progressDialog);
		engine.addAlbumBeanListener(new AlbumBeanListener() {
			public void warning(String message) {
				JNotification n = new JNotification(message, JNotification.Type.WARNING );
				n.setPriority(JNotification.Priority.HIGH);
				n.setExpiration(6);
				showNotification(n);
			}
			public void errorOccured(Throwable t, AlbumObject ao) {
				if( cfg.isDebugMode() ) {
					t.printStackTrace(System.err);
				}
				// In debug mode, a RuntimeException root cause is rethrown so it surfaces instead
				// of being reduced to a notification.
				t = getRootCause(t);
				if( t instanceof RuntimeException && cfg.isDebugMode() ) {
					throw (RuntimeException)t;
				}

				String msg = Msg.get("ui.objectSkippedError", ao.getPathFromRoot(), t.getMessage() );
				JHtmlBox box = new JHtmlBox(msg);
				JNotification n = new JNotification(box, JNotification.Type.WARNING );
				box.onLinkClicked( he -> {
					Sounds.play("Frog.aiff");
					albumExplorer.gotoPath(ao.getPathFromRoot());
				});
				n.setPriority(JNotification.Priority.HIGH);
				n.setExpiration(12);
				showNotification(n);

				// The header line is written only before the first error of a run.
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

	public boolean newProject(File projectFile) {

		// Pose question first
		if( engine != null ) {
			// A false answer from askProjectSave cancels the whole switch before the engine is
			// replaced.
			if( !askProjectSave(AlbumProject.defaultProjectFile.equals(projectFile) ?
				Msg.get("ui.newProjectMenu") : Msg.get("ui.openProjectMenu") ) ) return false;
		}

		// Create engine and setup his view
		engine = new AlbumBean();
		context.setEngine(engine);

		initView();

		File skinDir = cfg.chainedSkinsDir.getFile(engine.getSkin());
		MileNixUtilities.fillCombo(mainSettingsPanel.style, new File(skinDir, "styles"), new StyleFileFilter());

		// Clearing the selection leaves the project without a file, so the next save asks for one.
		projectChooser.setSelectedFile(null);
		setTitle();

		if( projectFile!=null ) {
			doLoadProject(projectFile);
		}
		else {
			try {
				// Hints stay off while the UI is filled from the engine. They are then applied
				// once, and the result is taken as the clean state.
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
				cleanProjectSettings = previousProjectSettings = getProjectSettings();
			} catch (BeanBinderException ex) {
				ex.printStackTrace(System.err);
			}
		}

		// The intro message is skipped while the update checker runs, so its status text is not
		// overwritten.
		if( updateCheckerThread == null || !updateCheckerThread.isAlive() ) {
			statusBar.setText(Msg.get("ui.introInfo"));
		}
		return true;
	}


	public boolean closeProject() {
		Tracer.getInstance().trace("close project");
		return newProject(AlbumProject.defaultProjectFile.exists() ? AlbumProject.defaultProjectFile : null);
	}

	static void fillCombo(JComboBox combo, File dir, java.io.FileFilter filter) {
		MileNixUtilities.fillCombo(combo,dir,filter);

	}

	static void fillCombo(JComboBox combo, ChainedDirectory dir, java.io.FileFilter filter) {
		MileNixUtilities.fillCombo(combo, dir, filter);
	}

	boolean saveProject(boolean alwaysSaveAs) {
		if (!alwaysSaveAs && projectChooser.getSelectedFile()!=null) {
			saveProject(projectChooser.getSelectedFile());
			return true;
		}
		else {
			// If Save As is cancelled, the previous file is restored so later plain saves still
			// target it. Returns true only when something was saved.
			File oldFile = projectChooser.getSelectedFile();
			int returnVal = projectChooser.showSaveDialog(this);
			if( returnVal==JFileChooser.APPROVE_OPTION ) {
				saveProject(projectChooser.getSelectedFile());
				return true;
			}
			else {
				projectChooser.setSelectedFile(oldFile);
			}
		}
		return false;
	}

	public void scanImageDirectory() {
		File dir = new File(settingsWindow.getDirectory());
		if( !dir.isDirectory() ) return;
		// A project file with this name in the image directory is loaded automatically.
		File projectFile = new File(dir,"milenix-settings.jap");
		if( projectFile.exists() ) {
			loadProject(projectFile);
		}
	}

	/*
	 * Returns keys (String) not matching between two property objects
	 */
	private Set getChangedKeys(Properties before, Properties after) {
		// Only keys present in "before" are compared, so keys only in "after" are not reported. A
		// null "before" gives an empty set. Example: before {a=1, b=2} and after {a=1, b=3, c=4}
		// give {b}.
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
		// Keys absent from allSettings are skipped. The values are put into the result as they
		// are, not converted to strings.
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



}
