package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import net.milenix.component.JQRComponent;
import net.milenix.component.RememberedName;
import net.milenix.projectgroups.ProjectGroups;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JStackLabel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

@RememberedName("Main window")
public class MileNixFrame extends EasyJFrame implements MileNixWindow {

    public class MileNixFrameActions {
        @Text("ui.checkForUpdatesMenu")
        Action helpCheckUpdatesAction = new LambdaAction<>(() -> checkForUpdates(false));

        @Text("ui.milenixOnTheWebMenu")
        Action helpWebAction = new LambdaAction<>(() -> {
            try {
                BrowserLauncher
                        .openURL("http://photo-host.example?utm_source=client&utm_medium=mileNixWeb&utm_campaign=helpMenu");
            } catch (IOException ex) {
                messageBox(ex.getMessage(), 32);
            }
        });

        @Text("ui.aboutMenu")
        Action aboutAction = new LambdaAction<>(() -> showAboutBox());

        /**
         * The account id parameter is appended only for a signed-in user; otherwise nothing is
         * added to the URL.
         */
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
        @Text("ui.importSettingsMenu")
        Action importSettingsAction = new LambdaAction<>(() -> {
            FileChooser projectChooser = ChooserFactory.createFileChooser(MileNixFrame.this);
            // The chooser starts in the current project group's folder, but only if that folder
            // exists.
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

        @Text("ui.importPublishedSettingsMenu")
        Action importPublishedSettingsAction = new LambdaAction<>(() -> {
            String answer = (String) JOptionPane.showInputDialog(MileNixFrame.this,
                    Msg.get("ui.importPublishedSettingsInfo"), Msg.get("ui.importPublishedSettingsTitle"),
                    JOptionPane.INFORMATION_MESSAGE, null, null, importPublishedSettingsAddress);
            if (answer != null) {
                // The entered address is kept so the next prompt offers it again.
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
                        if (address.indexOf(' ') != -1) {
                            address = IO.urlEncode(address);
                        }
                        if (!address.toLowerCase().startsWith("http://")
                                && !address.toLowerCase().startsWith("https://")) {
                            address = "http://" + address;
                        }
                        if (address.toLowerCase().endsWith(".html") || address.toLowerCase().endsWith(".htm")) {
                            address = address.substring(0, address.lastIndexOf('/'));
                        }
                        IO.downloadFile(new URL(IO.combinePaths(address, "lifeboat.zip")), baos);
                        byte[] bytes = baos.toByteArray();
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        ZipInputStream zis = new ZipInputStream(bais);
                        Properties props = new Properties();
                        ZipEntry entry;
                        // Only the first entry whose name ends in ".jap" is read; the stream is
                        // closed right after loading it. A zip with no such entry falls through to
                        // the FileNotFoundException below.
                        while ((entry = zis.getNextEntry()) != null) {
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
                            // This repeats the space encoding and scheme prefix from
                            // doInBackground but not the page-name trim, so importSettings gets
                            // the typed address plus a scheme, with any ".html" page name kept.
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
                            // A missing project file inside the zip gets its own message; every
                            // other failure, network errors included, goes to the generic error
                            // dialog.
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

        private void open(File dir) {
            // Any failure to open the folder, including a platform without Desktop support, gives
            // only a beep.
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
            // ui2Engine is called first so the engine reflects the current UI fields before the
            // directory is read.
            ui2Engine();
            Tracer.getInstance().trace("open image directory");
            open(new File(engine.getDirectory()));
        });

        @Text("ui.outputDirectory")
        @Shortcut("cmd shift O")
        Action openOutputDirectoryAction = new LambdaAction<>(() -> {
            // ui2Engine is called first so the output directory is resolved from current UI
            // values.
            ui2Engine();
            Tracer.getInstance().trace("open output directory");
            open(engine.getOutputDir());
        });

        @Text(value = "ui.duplicateProject", postfix = "...")
        Action duplicateProjectAction = new LambdaAction<>(() -> {
            AlbumProject currentProject = getCurrentProject();
            File dest = null;
            // The suggested name is rebuilt on every pass, so after a clash the user sees the
            // default "(copy)" name again rather than their last entry. Cancel (null) leaves
            // without creating anything, and the loop only ends once the name is free.
            for (;;) {
                String projectName = currentProject.getName() + " (" + Msg.get("ui.copyOfSomething") + ")";
                projectName = readString(Msg.get("newproject.albumNameLabel"), Msg.get("ui.duplicateProject"),
                        projectName);
                if (projectName == null) {
                    return;
                }
                // The copy is created beside the current project's root folder, not inside it.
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
                // copy does not point at the original project's folders.
                settings.main.remove("directory");
                settings.main.remove("remoteDirectory");
                settings.main.remove("outputDirectory");
                // set the project file path for this project
                File newProjFile = new File(dest, "milenix-settings.jap");
                // The new settings file is written before copying, and ".jap" files are left out
                // of the copy below, so the original project file cannot replace it.
                settings.save(newProjFile);
                final File interpretedOutputDirectory = engine.getOutputDir();
                // System files and the engine's resolved output directory are skipped, so
                // generated album output is not duplicated into the new project.
                copier.copyFiles(Arrays.asList(currentProject.getRootFolder().getFile().listFiles(f -> !IO.isSystemFile(f.getName())
                        && !f.getName().endsWith(".jap") && !f.equals(interpretedOutputDirectory))), destAO);
                loadProject(newProjFile);
                // remove properties relating to a published album.
                AlbumObject root = albumExplorer.getRootFolder();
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

        public MileNixFrameActions() {
            Msg.maintainTranslated(this);
            // Collaboration actions are refreshed whenever sign-in state changes, because attach
            // labels and availability depend on it.
            SignInManager.getInstance().addPropertyChangeListener("signIn", evt -> {
                updateCollaborationActions();
            });
            // Multi maker needs a valid license
            multiMakerAction.enabledProperty().bind(context.getLicenseManager().licenseValidProperty());
        }

        /**
         * The menu label is taken from the target action's own name.
         */
        public void setLastTool(Action lastTool) {
            setLastTool(lastTool, (String) lastTool.getValue(Action.NAME));
        }

        public void setLastTool(Action lastTool, String name) {
            lastToolTargetAction = lastTool;
            lastToolAction.putValue(Action.NAME, Msg.get("ui.lastTool") + ": " + name);
            lastToolAction.setEnabled(true);
        }

        public Action lastToolTargetAction;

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
                // After sign-in, attachAction runs with the same label this action carries.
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
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        progressSpinner.workStarted();
                        // The action stays disabled while the worker runs; done() turns it back on
                        // whatever the outcome.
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
                        // get() rethrows any failure from doInBackground, so the confirmation is
                        // shown only after a successful attach.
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

        public AliasAction attachDetachAction = new AliasAction(attachAction);

        /**
         * A project counts as attached when its root has an "inboxUserName" property. Detach,
         * invite and fetch are enabled only when a matching account profile can also be built.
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

        String getAttachedEmail() {
            String inboxUserName = (String) getRoot().getProperties().get("inboxUserName");
            if (inboxUserName != null) {
                return inboxUserName.toLowerCase() + "@photo-host.example";
            }
            return null;
        }

        /**
         * A saved account with the inbox user name wins. Otherwise the signed-in session is used,
         * but only when its user name matches exactly, case included. The result is null when
         * neither applies.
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
         * The profile is built from the current session (SFTP on port 22, user subdomain as host)
         * and is null when no one is signed in.
         */
        private AccountProfile getSignedInAccountProfile() {
            AccountProfile ap = null;
            SignInManager smgr = SignInManager.getInstance();
            if (smgr.isSignedIn()) {
                ap = new AccountProfile();
                ap.setProtocol(TransferProtocol.sftp);
                ap.setFtpServer(smgr.getUserName() + ".photo-host.example");
                ap.setFtpPort(22);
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
                    // With no new objects the fetch step is skipped, and the count of 0 is still
                    // returned.
                    if (objectCount > 0) {
                        publish(Msg.get("ui.fetchingObjects", objectCount, getRoot().getName()));
                        cb.fetchNewObjects(newObjects, getRoot());
                    }
                    publish(Msg.get("edit.doneInfo"));
                    return objectCount;
                }

                @Override
                protected void done() {
                    // Disconnecting happens in done() so the connection is closed on success and
                    // on failure alike.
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
            // Body and subject are URL-encoded for the mailto URI, and replies are directed to the
            // attached inbox address.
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
            // The mailto URL, with encoded subject and body, is what the QR code carries.
            String url = "mailto:" + getAttachedEmail() + "?&subject="
                    + IO.urlEncode(getRoot().getName()) + "&body=" + body;
            JOptionPane.showMessageDialog(MileNixFrame.this, new JQRComponent(url), Msg.get("ui.inviteQR"),
                    JOptionPane.PLAIN_MESSAGE);
        });
    }

    public final MileNixContext context = MileNixContext.getInstance(this);
    Config cfg = Config.getConfig();

    public JProgressSpinner progressSpinner = new JProgressSpinner();
    public MileNixExplorer albumExplorer;
    public JStackLabel statusBar;
    public AlbumBean engine;
    private FileFilter albumProjectFileFilter;
    private String importPublishedSettingsAddress;
}
