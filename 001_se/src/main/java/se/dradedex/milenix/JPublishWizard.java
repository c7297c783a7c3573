/*
 * Two step publishing dialog on a CardLayout. AccountsStep edits AccountManager's profiles and
 * connects through the shared UploadBean, and PublishStep uploads the engine's album. All network
 * work goes to one single-thread executor, so disconnect, connect and upload tasks run in the
 * order they are submitted. Closing the dialog queues a final disconnect. Results come back to the
 * event thread through invokeLater: connected moves on to the upload step, and failed reports the
 * error. Transfer events drive the progress bar and status, and the last one is kept for Abort.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.milenix.component.Group;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;

/**
 * Publishes the made album of the current project: the first step picks and edits the account
 * (server, protocol and login) and connects, the second uploads the album, either only what
 * changed since the last upload or everything. Connecting and uploading run one after the other
 * in the background, so an upload asked for while connecting starts once connected.
 */
public class JPublishWizard extends JSmartDialog {

    /**
     * First step: the account profiles, the settings of the selected one, and connecting.
     */
    public class AccountsStep extends ControlPanel {

        /**
         * Shows the manager's accounts; remove and store change those accounts by index.
         */
        final JList<AccountProfile> accounts = new JList<>(AccountManager.getInstance().getAccounts());
        final JComboBox<TransferProtocol> protocol = new JComboBox<>(TransferProtocol.values());
        final JTextField ftpServer = new JTextField(22);
        final JTextField ftpPort = new JTextField(5);
        public final JTextField ftpUser = new JTextField(16);
        final JPasswordField ftpPassword = new JPasswordField(16);
        final JTextField ftpWebRootDirectory = new JTextField(22);
        final JTextField webRootURL = new JTextField(22);
        /**
         * True while load fills the fields, so the listeners that call store don't write
         * half-loaded values back into the profile.
         */
        private boolean loading;

        public final Action connectAction = new AbstractAction(Msg.get("publish.connect")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores pending edits first, because the field being typed in may still have
                // focus, so its focus-lost store hasn't run yet.
                store();
                AccountProfile ap = accounts.getSelectedValue();
                if (ap == null) {
                    return;
                }
                // The engine keeps the chosen profile's name.
                if (context.getEngine() != null) {
                    context.getEngine().setAccountProfileName(ap.getName());
                }
                uploadBean.setAccountProperties(ap);
                setStatus(Msg.get("publish.connecting", ap.getFtpServer()));
                // Runs on the publishing thread; disconnect drops any earlier connection before a
                // new one is made.
                worker.submit(() -> {
                    try {
                        uploadBean.disconnect();
                        uploadBean.connect();
                        SwingUtilities.invokeLater(JPublishWizard.this::connected);
                    } catch (Exception ex) {
                        // failed passes the message on to the event thread itself.
                        failed(ex);
                    }
                });
            }
        };

        AccountsStep() {
            accounts.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane scroller = new JScrollPane(accounts);
            scroller.setPreferredSize(new Dimension(180, 180));
            JButton newButton = new JButton(Msg.get("publish.NewAccount"));
            newButton.addActionListener(e -> addAccount(new AccountProfile(Msg.get("publish.NewAccount"))));
            JButton removeButton = new JButton(Msg.get("publish.removeAccount"));
            removeButton.addActionListener(e -> {
                int i = accounts.getSelectedIndex();
                if (i >= 0) {
                    // Removes by the selected index from the manager's accounts; with no selection
                    // nothing happens.
                    AccountManager.getInstance().getAccounts().remove(i);
                }
            });
            ControlPanel fields = new ControlPanel();
            fields.add(new JLabel(Msg.get("publish.protocol")));
            fields.add("tab", protocol);
            fields.add("br", new JLabel(Msg.get("publish.server")));
            fields.add("tab hfill", ftpServer);
            fields.add("br", new JLabel(Msg.get("publish.port")));
            fields.add("tab", ftpPort);
            fields.add("br", new JLabel(Msg.get("publish.user")));
            fields.add("tab hfill", ftpUser);
            fields.add("br", new JLabel(Msg.get("publish.password")));
            fields.add("tab hfill", ftpPassword);
            fields.add("br", new JLabel(Msg.get("publish.webRootDirectory")));
            fields.add("tab hfill", ftpWebRootDirectory);
            fields.add("br", new JLabel(Msg.get("publish.webRootURL")));
            fields.add("tab hfill", webRootURL);
            add("vtop", Group.vertically(scroller, newButton, removeButton));
            add("hfill vtop", fields);
            add("br right", new JButton(connectAction));
            // Each text field stores when it loses focus, so edits reach the profile without a
            // separate save step.
            FocusAdapter storer = new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    store();
                }
            };
            for (JTextField f : new JTextField[] {ftpServer, ftpPort, ftpUser, ftpPassword, ftpWebRootDirectory, webRootURL}) {
                f.addFocusListener(storer);
            }
            protocol.addActionListener(e -> store());
            accounts.addListSelectionListener(e -> {
                // Loads once for each settled selection, and not while a selection change is still
                // in progress.
                if (!e.getValueIsAdjusting()) {
                    load();
                }
            });
            AlbumBean engine = context.getEngine();
            // Starts on the engine's current account if one is found; a null value clears the
            // selection, and load then empties the fields.
            AccountProfile current = engine != null ? AccountManager.getInstance().findCurrentAccount(engine) : null;
            accounts.setSelectedValue(current, true);
            load();
        }

        /**
         * Adds a profile to the accounts and selects it for editing.
         */
        public void addAccount(AccountProfile ap) {
            AccountManager.getInstance().addAccount(ap);
            // Selecting the new profile fires the selection listener, which loads its settings
            // into the fields.
            accounts.setSelectedValue(ap, true);
        }

        private void load() {
            AccountProfile ap = accounts.getSelectedValue();
            loading = true;
            // With no selection, the fields show ftp and empty values, and Connect is disabled
            // below.
            protocol.setSelectedItem(ap != null ? ap.getProtocol() : TransferProtocol.ftp);
            ftpServer.setText(ap != null ? ap.getFtpServer() : "");
            ftpPort.setText(ap != null ? String.valueOf(ap.getFtpPort()) : "");
            ftpUser.setText(ap != null ? ap.getFtpUser() : "");
            ftpPassword.setText(ap != null ? ap.getFtpPassword() : "");
            // The VALUE_UNSET marker shows as an empty field.
            ftpWebRootDirectory.setText(ap == null || AccountProfile.VALUE_UNSET.equals(ap.getFtpWebRootDirectory()) ? "" : ap.getFtpWebRootDirectory());
            webRootURL.setText(ap != null ? ap.getWebRootURL() : "");
            loading = false;
            connectAction.setEnabled(ap != null);
        }

        /**
         * Puts the edited settings into the selected profile; the account list saves it.
         */
        private void store() {
            int i = accounts.getSelectedIndex();
            // Skipped while loading, and when no profile is selected there is nothing to write to.
            if (loading || i < 0) {
                return;
            }
            AccountProfile ap = accounts.getSelectedValue();
            // a name made from the login follows the login as it is filled in
            boolean derived = ap.getName().isEmpty() || ap.getName().equals(Msg.get("publish.NewAccount"))
                    || ap.getName().equals(ap.getFtpUser() + "@" + ap.getFtpServer());
            // derived was worked out from the old user and server, before they change. A profile
            // named user@host with that user and server keeps following the login when either one
            // is edited.
            ap.setProtocol((TransferProtocol) protocol.getSelectedItem());
            ap.setFtpServer(ftpServer.getText().trim());
            try {
                // A port that doesn't parse leaves the profile's port unchanged and puts it back
                // in the field; typing 21a restores 21 if that was the port.
                ap.setFtpPort(Integer.parseInt(ftpPort.getText().trim()));
            } catch (NumberFormatException ex) {
                ftpPort.setText(String.valueOf(ap.getFtpPort()));
            }
            ap.setFtpUser(ftpUser.getText().trim());
            ap.setFtpPassword(new String(ftpPassword.getPassword()));
            ap.setFtpWebRootDirectory(ftpWebRootDirectory.getText().trim());
            ap.setWebRootURL(webRootURL.getText().trim());
            if (derived) {
                // Only names found to be derived above are replaced; a name typed by hand stays.
                ap.setName();
            }
            // Replacing the entry may fire list events; loading makes any store call they cause
            // return at once.
            loading = true;
            AccountManager.getInstance().getAccounts().set(i, ap);
            loading = false;
        }
    }

    /**
     * Second step: where the album goes and uploading it.
     */
    public class PublishStep extends ControlPanel {

        final JTextField uploadPath = new JTextField(24);
        final JLinkLabel albumLink = new JLinkLabel();

        /**
         * Uploads only the changes, while uploadAllAction sends everything; both go through
         * upload.
         */
        public final Action smartUploadAction = new AbstractAction(Msg.get("publish.uploadChanges")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                upload(false);
            }
        };
        public final Action uploadAllAction = new AbstractAction(Msg.get("publish.uploadAll")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                upload(true);
            }
        };

        PublishStep() {
            AlbumBean engine = context.getEngine();
            // The field is the project's remote directory, or the folder the upload takes without one
            uploadPath.setText(engine != null ? uploadBean.getAlbumPath(engine) : "");
            add(new JLabel(Msg.get("publish.remoteFolder")));
            add("tab hfill", uploadPath);
            add("p", albumLink);
            add("p right", new JButton(smartUploadAction));
            add(new JButton(uploadAllAction));
        }

        private void upload(boolean fullUpdate) {
            AlbumBean engine = context.getEngine();
            // When the upload is started while the wizard isn't on screen, the frame shows it
            // first, and the upload step is then brought to the front.
            if (!isShowing()) {
                context.getFrame().show(JPublishWizard.this);
            }
            showStep(this);
            // Both upload actions stay disabled until the upload ends, whether it succeeds or
            // fails.
            smartUploadAction.setEnabled(false);
            uploadAllAction.setEnabled(false);
            String path = uploadPath.getText().trim();
            // Only a changed path is written into the engine's remote directory.
            if (!path.equals(engine.getRemoteDirectory())) {
                // Saved with the project, so the background uploads use the same folder
                engine.setRemoteDirectory(path);
            }
            setStatus(Msg.get("publish.uploading"));
            // Queued behind any connect still running on the single worker, so it starts once that
            // connect has finished.
            worker.submit(() -> {
                try {
                    uploadBean.uploadAlbum(engine, fullUpdate);
                    SwingUtilities.invokeLater(() -> {
                        // The album address comes from the root folder's albumURL property after
                        // the upload; without it, the link keeps its old text.
                        AlbumObject root = engine.getCurrentProject() != null ? engine.getCurrentProject().getRootFolder() : null;
                        String url = root != null ? (String) root.getProperties().get("albumURL") : null;
                        if (url != null) {
                            albumLink.setURL(url);
                            albumLink.setText(url);
                        }
                        // The bar is set to full at the end, whatever the last progress event
                        // reported.
                        progress.setValue(progress.getMaximum());
                        setStatus(Msg.get("publish.done"));
                        smartUploadAction.setEnabled(true);
                        uploadAllAction.setEnabled(true);
                    });
                } catch (Exception ex) {
                    // failed reports the error on the event thread; the buttons come back in a
                    // separate later task.
                    failed(ex);
                    SwingUtilities.invokeLater(() -> {
                        smartUploadAction.setEnabled(true);
                        uploadAllAction.setEnabled(true);
                    });
                }
            });
        }
    }

    protected final MileNixContext context;
    protected final UploadBean uploadBean;
    /**
     * One daemon thread named Publishing runs every network task in the order submitted; being a
     * daemon, it doesn't keep the JVM running.
     */
    protected final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Publishing");
        t.setDaemon(true);
        return t;
    });
    private final CardLayout cards = new CardLayout();
    private final JPanel steps = new JPanel(cards);
    /**
     * Progress in thousandths, from 0 to 1000.
     */
    protected final JProgressBar progress = new JProgressBar(0, 1000);
    private final JLabel status = new JLabel(" ");
    /**
     * Written on the transfer thread and read on the event thread by Abort, hence volatile.
     */
    private volatile ProgressEvent lastEvent;
    public final AccountsStep accountsStep;
    public final PublishStep publishStep;

    public JPublishWizard(MileNixContext context) {
        super(context.getFrame());
        this.context = context;
        setTitle(Msg.get("ui.publishPanel"));
        uploadBean = new UploadBean(context.getEngine());
        uploadBean.addTransferListener(new TransferListener() {
            @Override
            public void fileProcessingStarted(ProgressEvent e) {
                lastEvent = e;
                SwingUtilities.invokeLater(() -> status.setText(e.msg));
            }

            @Override
            public void fileProcessingProgress(ProgressEvent e) {
                lastEvent = e;
                if (e.total > 0) {
                    // A total of 0 skips the update, so there is no division by zero. For example,
                    // 3 processed of 8 gives 1000 * 3 / 8 = 375.
                    int value = (int) (1000 * e.processed / e.total);
                    SwingUtilities.invokeLater(() -> progress.setValue(value));
                }
            }
        });
        // The steps are made after uploadBean, because their constructors read it and the context.
        accountsStep = new AccountsStep();
        publishStep = new PublishStep();
        addStep(accountsStep);
        addStep(publishStep);
        JButton abortButton = new JButton(Msg.get("abort"));
        abortButton.addActionListener(e -> {
            // Abort acts through the latest transfer event; before any event arrives it does
            // nothing.
            if (lastEvent != null) {
                lastEvent.abortProcessing();
            }
        });
        JPanel south = new JPanel(new BorderLayout(6, 0));
        south.setBorder(BorderFactory.createEmptyBorder(4, 10, 8, 10));
        south.add(status, BorderLayout.NORTH);
        south.add(progress, BorderLayout.CENTER);
        south.add(abortButton, BorderLayout.EAST);
        steps.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        getContentPane().add(steps, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // The disconnect is queued behind any running task, and shutdown still lets queued
                // tasks finish, so the connection closes after the last transfer.
                worker.submit(() -> {
                    try {
                        uploadBean.disconnect();
                    } catch (Exception ex) {
                        // Closing anyway
                    }
                });
                worker.shutdown();
            }
        });
    }

    protected void addStep(JPanel step) {
        // Cards are keyed by the step's class name, so there is one card for each step class.
        steps.add(step, step.getClass().getName());
    }

    protected void showStep(JPanel step) {
        cards.show(steps, step.getClass().getName());
    }

    /**
     * Called on the event thread once connected: goes on to the next step.
     */
    protected void connected() {
        // Runs on the event thread, after the connect task has succeeded.
        setStatus(Msg.get("publish.connected", uploadBean.getFtpServer()));
        showStep(publishStep);
    }

    protected void setStatus(String text) {
        status.setText(text);
    }

    /**
     * Reports a failed connection or transfer (from any thread) and shows the accounts again if
     * the connection is gone.
     */
    protected void failed(Exception ex) {
        // The full stack trace goes to standard error, while the status line shows only the
        // message.
        ex.printStackTrace(System.err);
        SwingUtilities.invokeLater(() -> {
            setStatus(Msg.get("publish.failed", ex.getMessage() != null ? ex.getMessage() : ex.toString()));
            // A null remote file system means there is no connection, so the accounts step comes
            // back to pick or fix the account; an upload that fails with the connection still open
            // stays on the upload step.
            if (uploadBean.getRemoteFS() == null) {
                showStep(accountsStep);
            }
        });
    }
}
