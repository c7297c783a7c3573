package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import net.milenix.UsageCounters;
import net.milenix.component.RememberedName;
import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JStackLabel;
import se.dradedex.component.SmartAction;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.MultilingualAction;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

@RememberedName("Main window")
/**
 * The main application window, containing the toolbars, album explorer
 * and status bar.
 */
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    public class MileNixFrameActions {

        @Text("ui.contextHelp")
        @Shortcut("F1")
        Action contextHelpAction
            = new LambdaAction<>(() -> {
                // Help follows the active window, which may be a dialog rather than this frame.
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

        @Text(value = "ui.activateLicense", postfix = "...")
        Action activateLicenseAction
            = new LambdaAction<>(() -> {
                LicenseManagerImpl mgr = (LicenseManagerImpl) context.getLicenseManager();
                mgr.activateLicense();
            });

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
        Action signOutAction
            = new AbstractAction() {
                {
                    // The shortcut is the platform menu key plus shift plus Q, for example
                    // Ctrl+Shift+Q or Cmd+Shift+Q.
                    putValue(Action.ACCELERATOR_KEY,
                        KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()
                            | KeyEvent.SHIFT_DOWN_MASK));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The toolbar button is switched back to sign-in before the sign-out itself
                    // runs.
                    toolBars.signInOutButton.setAction(signInAction);
                    SignInManager.getInstance().doSignOut();
                }

            };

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
                    // The local help is looked up under the program directory. The online help is
                    // used only when that file is missing.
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

        @Text(value = "ui.importPublishedAlbum", postfix = "...")
        public Action importPublishedAlbum
            = new LambdaAction<>(e -> {
                Tracer.getInstance().trace("import published album");
                JPublishWizard pw = new JDownloadWizard(context);
                prepareWindow(pw);
                // The account connection is started before the wizard is shown.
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
                // Any result other than 0 cancels the import before any folder is created.
                if (answer != 0) return;
                File srcDir = chooser.getSelectedFile();
                File projectDir = IO.ensureUnique(
                    ProjectGroups.getInstance().getCurrentGroup().getLocation(),
                    srcDir.getName()
                );
                // The project folder is created before the import and is left in place if the
                // import fails.
                projectDir.mkdirs();
                try {
                    // The same text must be passed to popText below. The finally block restores
                    // the status bar, spinner and cursor even when the import throws.
                    statusBar.pushText("Importing...");
                    progressSpinner.workStarted();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The import runs on the calling thread, so the window stays busy until it
                    // returns.
                    RecoveryTool.recreateProjectFromAlbum(srcDir, projectDir);
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixFrame.this, ex);
                } finally {
                    statusBar.popText("Importing...");
                    progressSpinner.workDone();
                    setCursor(Cursor.getDefaultCursor());
                }
            });

        @Text("ui.makeAlbum")
        @se.dradedex.util.annotations.Icon("16x16/btn-make.svg")
        @Shortcut("F9")
        public Action makeAction = new LambdaAction<>(e -> makeAlbum(null, false))
            .enabled(false);

        @Text("ui.makeInBackground")
        @Shortcut("cmd M")
        public Action makeInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(false));

        @Text("ui.makeAndUploadInBackground")
        @Shortcut("cmd shift M")
        public Action makeAndUploadInBackgroundAction = new LambdaAction<>(() -> multiMaker.makeCurrentProjectInBackground(true));

        @Text("ui.makeTest")
        @ToolTipText("ui.makeAlbumToolTip")
        @Shortcut("alt F9")
        public Action makeTestAction = new LambdaAction<>(e -> makeAlbum(Boolean.FALSE, false))
            .enabled(false);

        @Text("ui.forceRemake")
        @ToolTipText("ui.rebuildAllToolTip")
        @Shortcut("shift F9")
        Action forceRebuildAction = new LambdaAction<>(e -> makeAlbum(Boolean.TRUE, altDown(e))).enabled(false);

        @Text(value = "ui.multiMaker", postfix = "...")
        @Shortcut("cmd alt M")
        public SmartAction multiMakerAction = new SmartAction() {
            {
                updateToolTip();
                // The tooltip follows every change of license validity, not just the state at
                // construction.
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
                // Restoring the normal state de-iconifies a minimized window before it is brought
                // to the front.
                multiMaker.setState(Frame.NORMAL);
                multiMaker.toFront();
            }

        };

        @Text("ui.settings")
        @se.dradedex.util.annotations.Icon("16x16/btn-settings.svg")
        @Shortcut("F4")
        public Action settingsAction = new LambdaAction<>(e -> {
            Tracer.getInstance().trace("show settings");
            settingsWindow.setVisible(true);
        });

        @se.dradedex.util.annotations.Icon("16x16/btn-settings.svg")
        public Action skinSettingsAction = new MultilingualAction() {
            {
                // The action starts disabled. Each enable change goes through the override below,
                // which refreshes the label.
                this.setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSkinUI() != null) {
                    // The window is packed only when it opens, so a window that is already visible
                    // keeps its size.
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
                // The name is refreshed on every enable change so that it names the current skin
                // or says there are no skin settings.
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

        @ToolTipText(value = "skinInfo.title", postfix = "...")
        @se.dradedex.util.annotations.Icon("16x16/information.svg")
        public Action skinInfoAction = new LambdaAction<>(e -> {
            // The skin info window is created on first use and reused after that.
            if (skinInfoFrame == null) skinInfoFrame = new JSkinInfo(MileNixContext.getInstance());
            show(skinInfoFrame);
            skinInfoFrame.toFront();
        });

        @se.dradedex.util.annotations.Icon("20x20/btn-view-uploaded.svg")
        public Action viewRemoteAlbumAction = new LambdaAction<>(e -> {
            // A null event counts as no alt.
            boolean altDown = e != null && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
            AlbumObjectProperties props = albumExplorer.getRootFolder().getProperties();
            // The albumURL property is URL-encoded before parsing. If it cannot be parsed, the
            // error dialog shows that encoded text.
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

        @Text("ui.preview")
        @ToolTipText("ui.viewAlbumToolTip")
        @se.dradedex.util.annotations.Icon("20x20/btn-view.svg")
        @Shortcut("F12")
        public Action viewAlbumAction = new LambdaAction<>(e -> {
            boolean altDown = (e != null) && ((e.getModifiers() & ActionEvent.ALT_MASK) != 0);
            // In preview mode a plain press switches back to the explorer view. Alt skips this and
            // opens the album in a browser.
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
                    // The listener is registered before the test make starts, so the finish event
                    // cannot be missed. It acts once and then removes itself.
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
                                // A listener method cannot throw a checked exception, so it is
                                // wrapped. In that case the progress dialog is not disposed and
                                // the listener stays registered.
                                throw new RuntimeException(ex);
                            }
                            progressDialog.dispose();
                            // Without this removal, every later make would open the browser again.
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
                // Failures here are only logged, and the user sees nothing.
                Logger.getLogger(MileNixFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }).enabled(false);

        @Text("ui.phonePreviewer")
        @Shortcut("shift F12")
        public Action phonePreviewerAction = new LambdaAction<>(e -> viewAlbumAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.getActionCommand(), e.getWhen(), ActionEvent.SHIFT_MASK)))
            .enabled(false);

        @Text(value = "ui.sharePanel", postfix = "...")
        Action showShareWindowAction = new LambdaAction<>(() -> show(shareWindow));

        @Text(value = "ui.publishPanel", postfix = "...")
        @Shortcut("cmd alt U")
        Action showPublishWindowAction = new LambdaAction<>(e -> {
            // Holding shift always replaces a showing wizard with a fresh one. Otherwise the
            // existing wizard is brought to the front.
            if ((publishWizard != null) && publishWizard.isShowing() && ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0)) {
                publishWizard.toFront();
            } else {
                publishWizard = new JPublishWizard(context); // always get a fresh wizard
                show(publishWizard);
            }
        });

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
                // This runs before the engine's output directory is read.
                ui2Engine();
                File dir = engine.getOutputDir();
                // Quick publish needs an existing output directory. Without one, nothing is
                // uploaded and the user is only informed.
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
                    // Hiding and disposing the enclosing option dialog closes it, because the
                    // buttons replace the standard options and nothing else dismisses it.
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
                                // This call creates or fronts publishWizard, and the lines below
                                // use that field. It must run before the new account is added to
                                // the wizard.
                                actions.showPublishWindowAction.actionPerformed(e);
                                AccountProfile ap = new AccountProfile(Msg.get("publish.NewAccount"));
                                if (pServerName != null) ap.setFtpServer(pServerName);
                                // valueOf throws IllegalArgumentException when the name matches no
                                // TransferProtocol constant.
                                if (pProtocol != null) ap.setProtocol(TransferProtocol.valueOf(pProtocol));
                                publishWizard.accountsStep.addAccount(ap);
                                publishWizard.accountsStep.ftpUser.requestFocusInWindow();
                            });
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }

                // The return value is ignored. All handling happens in the two button listeners.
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

        @Text("ui.uploadInBackground")
        @Shortcut("cmd shift U")
        public Action uploadInBackgroundAction = new LambdaAction<>(() -> {
            AccountManager mgr = AccountManager.getInstance();
            // The literal "VALUE_UNSET" marks a web root directory that has not been set. A
            // background upload needs an account with a real value; otherwise the interactive
            // publish flow runs.
            if (mgr.hasAccounts() && ( ! mgr.findCurrentAccount(engine).getFtpWebRootDirectory().equals("VALUE_UNSET"))) {
                multiMaker.uploadInBackground(engine);
            } else {
                // A null event counts as no modifiers, so this takes the plain publish path.
                publishAction.actionPerformed(null);
            }
        });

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

        @Text("ui.prefsPanel")
        @Shortcut("cmd ,")
        Action showPreferencesWindowAction = new LambdaAction<>(() -> {
            Tracer.getInstance().trace("show preferences");
            show(preferencesWindow);
        });
    }

    public final MileNixContext context = MileNixContext.getInstance(this);

    public JPreferencesWindow preferencesWindow = new JPreferencesWindow(this);

    JConsoleFrame console = new JConsoleFrame(this);

    Config cfg = Config.getConfig();

    /**
     * This must stay below context, because the multiMakerAction initializer calls
     * context.getLicenseManager() while the frame is being constructed. Fields such as
     * albumExplorer, toolBars and engine are still null here; the actions only reach them when
     * they run.
     */
    public MileNixFrameActions actions = new MileNixFrameActions();

    public JProgressSpinner progressSpinner = new JProgressSpinner();

    public MileNixExplorer albumExplorer;

    public MileNixFrameButtons toolBars;

    JShareWindow shareWindow;

    JSkinInfo skinInfoFrame;

    public JSettingsWindow settingsWindow;

    JPublishWizard publishWizard;

    public JProgressDialog progressDialog;

    public JStackLabel statusBar;

    public AlbumBean engine;

    JSearchBar searchBar;

    JMultiMaker multiMaker;

    /**
     * The event must not be null.
     */
    private static boolean altDown(ActionEvent ae) {
        return (ae.getModifiers() & ActionEvent.ALT_MASK) != 0;
    }

    /**
     * This returns the nearest Dialog among the component's ancestors, or null if there is none.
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
