package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import net.milenix.UsageCounters;
import net.milenix.component.JProgressManager;
import net.milenix.component.RememberedName;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.FileChooser;
import se.dradedex.component.Hour;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotificationsButton;
import se.dradedex.component.JSpeechBubble;
import se.dradedex.component.JToolBarButton;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.AliasAction;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.MappedAction;
import se.dradedex.util.MenuAction;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

	public final MileNixContext context = MileNixContext.getInstance(this);
	public final UndoHandler undoHandler = UndoHandler.getInstance();
	Config cfg = Config.getConfig();
	public MileNixFrameActions actions = new MileNixFrameActions();
	public JProgressManager progressManager = new JProgressManager(this);
	public MileNixExplorer albumExplorer;
	public FileChooser projectChooser;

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
		 * Field initializers run in textual order and List.of rejects null elements, so both lists
		 * must stay below every menu field they name.
		 */
		private final List<JMenu> editMenus = List.of(fileMenu, editModeEditMenu, imageToolsMenu, imageEffectsMenu, albumMenu, toolsMenu, helpMenu);
		/**
		 * Default layout restored when leaving the editor; keep it in the same order as the bar
		 * that buildMenu assembles at the end.
		 */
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

		MileNixFrameMenus() {
			Msg.maintainTranslated(this);
			fileMenuRecentFilesMenu.addFileListMenuListener(e -> {
				JFileMenuItem item = (JFileMenuItem) e.getSource();
				loadProject(item.getFullPath());
			});
			LicenseManager mgr = context.getLicenseManager();
			// A user id of -1 means no license holder is identified, so the item offers
			// activation; otherwise it offers detaching.
			mgr.addPropertyChangeListener("identified", evt -> helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction));
			// Sets the initial action, because the listener only fires on later changes to
			// "identified".
			helpMenuActivateLicenseMenuItem.setAction(mgr.getUserId() != -1 ? actions.detachLicenseAction : actions.activateLicenseAction);
			buildMenu();
			albumExplorer.editor.initMenus(editModeEditMenu, imageToolsMenu, imageEffectsMenu);
			// The bar is rebuilt only when the editor card is entered or left; switching between
			// other cards leaves it alone.
			albumExplorer.viewPanel.addPropertyChangeListener("selectedCard", pce -> {
				if (pce.getOldValue() == albumExplorer.editor || pce.getNewValue() == albumExplorer.editor) {
					// Removal and re-adding are done under the component tree lock so layout never
					// sees a half-filled bar.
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
					// removeAll and add do not relayout a showing bar by themselves, so it is
					// revalidated and repainted afterwards.
					mainMenuBar.revalidate();
					mainMenuBar.repaint();
				}
			});
		}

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
			// Exit, Preferences and About are added only when isScreenMenuBar() is false.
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

			// Shares the explorer's toggle model, so this item and the explorer's own item always
			// show the same checked state.
			viewMenuAddressBarItem.setModel(albumExplorer.addressBarMenuItem.getModel());
			viewMenu.add(viewMenuAddressBarItem);
			viewMenu.add(viewMenuFilterBarItem);
			viewMenu.add(viewMenuFolderPropertiesItem);
			viewMenu.add(viewMenuLabelTypeSubMenu);
			// Same shared-model arrangement as the address bar item.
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
			// The views submenu is populated here but added to the View menu last; the add order
			// alone decides menu positions.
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
			albumMenu.add(new AliasAction(actions.viewAlbumAction, (Icon) null));
			albumMenu.add(actions.phonePreviewerAction);
			albumMenu.addSeparator();
			albumMenu.add(new MenuAction(actions.uploadInBackgroundAction));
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

			// Keep this order in sync with defaultMenus, which rebuilds the bar after the editor
			// closes.
			mainMenuBar.add(fileMenu);
			mainMenuBar.add(editMenu);
			mainMenuBar.add(viewMenu);
			mainMenuBar.add(organizeMenu);
			mainMenuBar.add(albumMenu);
			mainMenuBar.add(toolsMenu);
			mainMenuBar.add(helpMenu);
		}

		void setTexts() {
			actions.signInAction.putValue(Action.NAME, Msg.get("ui.signIn"));
			// The user name is read each time setTexts runs, so the sign-out label only reflects a
			// new user after setTexts is called again.
			actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.getInstance().getUserName()));
			actions.helpAction.putValue(Action.NAME, Msg.get("ui.helpMenu"));
			progressManager.setToolTipText("ui.clickForDetails");
		}
	}

	public class MileNixFrameButtons {

		public static final int MARGIN = 8;
		private JToolBar communityToolBar = new JToolBar();
		public JButton signInOutButton = new JToolBarButton(actions.signInAction);
		public JNotificationsButton notificationButton = new JNotificationsButton(albumExplorer.notificationButtonAction);
		JLinkLabel pricingLink;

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
			final JButton searchButton = new JToolBarButton(actions.searchAction, true);
			// The prompt is only scheduled if search has never been used. After 8 minutes the
			// counter is checked again, so using search in the meantime suppresses the bubble.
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
			// The notification count arrives as the property's new value and is unboxed from
			// Integer.
			getNotificationManager().addPropertyChangeListener("oldNotificationsSize", evt -> notificationButton.setNotifications((Integer) evt.getNewValue()));
			// One listener serves both "signIn" and "licenseValid", since either change can alter
			// whether the pricing link shows.
			PropertyChangeListener listener = evt -> refreshPricingLinkState();
			SignInManager.getInstance().addPropertyChangeListener("signIn", listener);
			SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
				// Identity comparison: any new value other than Boolean.TRUE, including null,
				// turns polling off.
				if (evt.getNewValue() == Boolean.TRUE)
					// Signed in - start polling the projects
					CollaborationBean.enablePolling(albumExplorer.albumManager.getProjects());
				else
					// Signed out
					CollaborationBean.disablePolling();
			});
			context.getLicenseManager().addPropertyChangeListener("licenseValid", listener);
			// Sets the initial visibility, because the listeners only react to later changes.
			refreshPricingLinkState();
		}

		void refreshPricingLinkState() {
			// The pricing link is visible exactly when there is no valid license.
			pricingLink.setVisible(!context.getLicenseManager().isLicenseValid());
		}

		void setTexts() {
			pricingLink.setText(Msg.get("ui.pricing"));
		}
	}

	public class MileNixFrameActions {
		@Text(value = "ui.newProjectMenu", postfix = "...")
		@Shortcut("cmd N")
		public Action newProjectAction = new LambdaAction<>(() -> MileNixFrame.this.newProject());
		@Text(value = "ui.projectGallery", postfix = "...")
		@Shortcut("cmd G")
		public Action projectGalleryAction = new LambdaAction<>(() -> JProjectsPanel.showDialog(MileNixFrame.this));
		@Text("ui.openProjectMenu")
		@Shortcut("cmd O")
		Action openProjectAction = new LambdaAction<>(() -> {
			// Stops if the user cancels the save prompt for the current project.
			if (!askProjectSave(Msg.get("ui.openProjectMenu")))
				return;
			// The chooser's selected file doubles as the current project file that
			// saveProjectAction writes to. It is restored when the dialog is cancelled, so a
			// cancel does not change where Save writes.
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
		@Text("ui.saveProjectMenu")
		@Shortcut("cmd S")
		public Action saveProjectAction = new LambdaAction<>(() -> {
			// Does nothing until the project has a file; Save As is needed first.
			if (projectChooser.getSelectedFile() != null)
				saveProject(projectChooser.getSelectedFile());
		});
		@Text("ui.saveProjectAsMenu")
		public Action saveProjectAsAction = new LambdaAction<>(() -> {
			// Restored on cancel for the same reason as in openProjectAction.
			File oldFile = projectChooser.getSelectedFile();
			int returnVal = projectChooser.showSaveDialog(MileNixFrame.this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
				saveProject(projectChooser.getSelectedFile());
			else
				projectChooser.setSelectedFile(oldFile);
		});
		@Text("ui.saveAsDefaultMenu")
		@ToolTipText("ui.saveAsDefaultToolTip")
		public Action saveAsDefaultAction = new LambdaAction<>(() -> saveProject(AlbumProject.defaultProjectFile));
		@Text("ui.saveAsSkinDefault")
		@ToolTipText("ui.saveAsSkinDefaultToolTip")
		public Action saveAsSkinDefaultAction = new LambdaAction<>(MileNixFrame.this::saveAsSkinDefault);
		@Text("ui.exitMenu")
		Action exitAction = new LambdaAction<>(MileNixFrame.this::doExit);
		@Text("ui.helpTopicsMenu")
		Action helpTopicsAction = new LambdaAction<>(() -> {
			try {
				// A help copy in the program directory is preferred; the online help is opened
				// only when it is absent.
				File localHelp = new File(cfg.progDir, "help/index.html");
				if (localHelp.exists())
					BrowserLauncher.openLocal(localHelp);
				else
					BrowserLauncher.openURL(MileNixSite.getInstance().getHelpUrl()+"?referrer=milenixHelpMenu&utm_source=client&utm_medium=helpTopicsItem&utm_campaign=helpMenu");
			} catch (IOException ex) {
				MileNixFrame.this.messageBox(ex.getMessage(), 32);
			}
		});
	}
}
