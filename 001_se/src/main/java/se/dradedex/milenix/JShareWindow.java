/*
 * Lets the user edit the folders the built-in web server shares, set its port, and start or stop
 * it. ShareBean holds the server settings: it reads them from a properties file when created and
 * writes them back in save. The dialog owns one ShareBean and shows its shares in a table through
 * the rows list. Every change to the shares goes through sharesChanged, which refills rows from
 * the bean, gives the bean a freshly sorted set, saves and refreshes the controls. updateState
 * keeps the buttons, port field and status line in step with whether the server runs.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JSmartDialog;
import se.dradedex.net.JettyHttpServer;
import se.dradedex.net.NetUtil;
import se.dradedex.net.Share;
import se.dradedex.util.Debug;

/**
 * Shares folders (such as made albums) on the local network through the built-in web server:
 * the list of shares, the port, whether the server starts with the program, and starting and
 * stopping it. The settings are kept in shares.properties of the user's config folder.
 */
public class JShareWindow extends JSmartDialog {

    /**
     * The sharing web server with its settings.
     */
    public static class ShareBean extends JettyHttpServer {

        /**
         * The file lives in the config folder; save creates that folder if it is missing.
         */
        private final File store = new File(MiniConfig.getMiniConfig().configDir, "shares.properties");
        private boolean autoStart;

        /**
         * Reads the settings when the bean is built. With no file, the port is 8080, auto start is
         * off and there are no shares.
         */
        public ShareBean() {
            TreeSet<Share> shares = new TreeSet<>();
            // Set before reading, so 8080 stays the port when the file is missing or its port
            // can't be parsed.
            setPort(8080);
            if (store.exists()) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(store)) {
                    p.load(in);
                    setPort(Integer.parseInt(p.getProperty("port", "8080")));
                    autoStart = Boolean.parseBoolean(p.getProperty("autoStart"));
                    // Shares are numbered from 0, and reading stops at the first index without a
                    // uri. With share.0 and share.2 but no share.1, only share.0 is loaded. save
                    // always numbers them without gaps.
                    for (int i = 0; p.getProperty("share." + i + ".uri") != null; i++) {
                        String k = "share." + i + ".";
                        Share s = new Share(p.getProperty(k + "localPath"), p.getProperty(k + "uri"),
                                Boolean.parseBoolean(p.getProperty(k + "active")));
                        s.passwordProtect = Boolean.parseBoolean(p.getProperty(k + "passwordProtect"));
                        s.userName = p.getProperty(k + "userName");
                        s.password = p.getProperty(k + "password");
                        shares.add(s);
                    }
                } catch (IOException | NumberFormatException ex) {
                    // A bad port aborts the read before the loop, so auto start stays off and no
                    // shares load. A read failure inside the loop keeps the shares already added.
                    System.err.println("Can't read " + store + ": " + ex);
                }
            }
            // Also runs when reading failed, so the server always gets a set, possibly empty.
            setShares(shares);
        }

        public boolean isAutoStart() {
            return autoStart;
        }

        public void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
        }

        /**
         * Rewrites the whole file from the current port, auto start flag and shares, numbering the
         * shares in the order getShares iterates them.
         */
        public void save() throws IOException {
            Properties p = new Properties();
            p.setProperty("port", String.valueOf(getPort()));
            p.setProperty("autoStart", String.valueOf(autoStart));
            int i = 0;
            for (Share s : getShares()) {
                String k = "share." + i++ + ".";
                p.setProperty(k + "uri", s.uri);
                p.setProperty(k + "localPath", s.localPath);
                p.setProperty(k + "active", String.valueOf(s.active));
                p.setProperty(k + "passwordProtect", String.valueOf(s.passwordProtect));
                // Properties, being a Hashtable, throws NullPointerException on a null value, so
                // the optional user name and password are only written when set. On load, missing
                // keys read back as null.
                if (s.userName != null) {
                    p.setProperty(k + "userName", s.userName);
                }
                if (s.password != null) {
                    p.setProperty(k + "password", s.password);
                }
            }
            // Creates the config folder on first save, since FileOutputStream fails if the parent
            // folder does not exist.
            store.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(store)) {
                p.store(out, "Shared folders");
            }
        }
    }

    /**
     * Message keys for the column headers, translated in getColumnName. Column 0 is the active
     * flag, 1 the URI path and 2 the local folder.
     */
    private static final String[] COLUMNS = {"share.active", "share.uri", "share.folder"};
    final ShareBean shareBean = new ShareBean();
    private final MileNixFrame frame;
    /**
     * Table rows in the bean's iteration order. They are the same Share objects the bean holds, so
     * table edits change those shares directly.
     */
    private final List<Share> rows = new ArrayList<>();
    private final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return Msg.get(COLUMNS[column]);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Reporting Boolean for column 0 makes JTable draw and edit it as a check box.
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the active flag and the URI can be edited. The folder is fixed once added.
            return column < 2;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Share s = rows.get(row);
            return column == 0 ? (Object) s.active : column == 1 ? s.uri : s.localPath;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Share s = rows.get(row);
            if (column == 0) {
                s.active = (Boolean) value;
            } else {
                // The URI is trimmed and always begins with a slash, so " albums " becomes
                // "/albums" and "/x" stays "/x".
                String uri = value.toString().trim();
                s.uri = uri.startsWith("/") ? uri : "/" + uri;
            }
            // The edited share is still in the bean's sorted set at its old position;
            // sharesChanged rebuilds the set so it is re-sorted, and saves the edit.
            sharesChanged();
        }
    };
    private final JTable table = new JTable(model);
    private final JTextField port = new JTextField(5);
    private final JCheckBox autoStart = new JCheckBox();
    private final JLabel status = new JLabel();
    private final JLabel portLabel = new JLabel();

    Action startAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Does nothing while the server runs, since the port field is then disabled.
                if (!shareBean.isRunning()) {
                    // A non-numeric port throws NumberFormatException, which the catch below shows
                    // in the error dialog.
                    shareBean.setPort(Integer.parseInt(port.getText().trim()));
                    shareBean.start();
                    // Saved only after a successful start, so a port that fails to start is not
                    // stored.
                    save();
                }
            } catch (Exception ex) {
                Debug.showFriendlyErrorDialog(frame, ex);
            }
            // Runs after success or failure, so the buttons and status always match the server's
            // real state.
            updateState();
        }
    };
    Action stopAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                shareBean.stop();
            } catch (Exception ex) {
                Debug.showFriendlyErrorDialog(frame, ex);
            }
            updateState();
        }
    };
    Action addShareAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(JShareWindow.this);
            if (chooser.showOpenDialog(JShareWindow.this) == JFileChooser.APPROVE_OPTION) {
                File dir = chooser.getSelectedFile();
                // The default URI is the folder name, so choosing /home/u/Trip gives "/Trip".
                // addShare then replaces spaces with underscores.
                addShare(dir, "/" + dir.getName());
            }
        }
    };
    Action removeShareAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            int row = table.getSelectedRow();
            if (row >= 0) {
                // Removes the selected share from the bean's collection. sharesChanged then
                // rebuilds rows, so table indices stay in step.
                shareBean.getShares().remove(rows.get(row));
                sharesChanged();
            }
        }
    };
    Action shareCurrentAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Shares the engine's output folder under the project name. The action starts disabled
            // until setShareCurrentEnabled(true).
            File dir = frame.engine.getOutputDir();
            addShare(dir, "/" + frame.getCurrentProject().getName());
        }
    };

    public JShareWindow(MileNixFrame frame) {
        super(frame);
        this.frame = frame;
        port.setText(String.valueOf(shareBean.getPort()));
        autoStart.setSelected(shareBean.isAutoStart());
        // The checkbox writes the flag to the bean and saves at once, so it persists without
        // starting the server.
        autoStart.addActionListener(e -> {
            shareBean.setAutoStart(autoStart.isSelected());
            save();
        });
        JPanel top = new JPanel();
        top.add(portLabel);
        top.add(port);
        top.add(new JButton(startAction));
        top.add(new JButton(stopAction));
        top.add(autoStart);
        JPanel buttons = new JPanel();
        buttons.add(new JButton(addShareAction));
        buttons.add(new JButton(shareCurrentAction));
        buttons.add(new JButton(removeShareAction));
        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        status.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(520, 180));
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        // Stays disabled until the frame reports that an album has been made.
        shareCurrentAction.setEnabled(false);
        setTexts();
        // Fills the table from the loaded shares. This also writes the settings file each time the
        // dialog is built.
        sharesChanged();
    }

    void setTexts() {
        setTitle(Msg.get("ui.sharePanel"));
        portLabel.setText(Msg.get("share.port"));
        autoStart.setText(Msg.get("share.autoStart"));
        startAction.putValue(Action.NAME, Msg.get("share.start"));
        stopAction.putValue(Action.NAME, Msg.get("share.stop"));
        addShareAction.putValue(Action.NAME, Msg.get("share.addFolder") + "...");
        removeShareAction.putValue(Action.NAME, Msg.get("share.remove"));
        shareCurrentAction.putValue(Action.NAME, Msg.get("share.shareCurrentAlbum"));
        // A structure change makes the table re-read the column names, so the headers follow the
        // new language.
        model.fireTableStructureChanged();
        updateState();
    }

    /**
     * Enables sharing the current album, i.e. when it has been made.
     */
    void setShareCurrentEnabled(boolean enabled) {
        shareCurrentAction.setEnabled(enabled);
    }

    private void addShare(File dir, String uri) {
        // Spaces in the URI become underscores, so "/My Album" becomes "/My_Album". New shares are
        // active.
        Share share = new Share(dir.getAbsolutePath(), uri.replace(' ', '_'), true);
        // Removing an equal share first makes the new one take its place, instead of the old entry
        // staying as it was.
        shareBean.getShares().remove(share);
        shareBean.getShares().add(share);
        sharesChanged();
    }

    /**
     * Updates the table and the server after a change of the shares, and saves them.
     */
    private void sharesChanged() {
        // Rows are refilled from the bean, so the table shows the bean's order after any add,
        // remove or edit.
        rows.clear();
        rows.addAll(shareBean.getShares());
        model.fireTableDataChanged();
        // A new sorted set is built because a share whose fields were edited in place would
        // otherwise keep its old position.
        shareBean.setShares(new TreeSet<>(rows));
        save();
        updateState();
    }

    private void save() {
        try {
            shareBean.save();
        } catch (IOException ex) {
            System.err.println("Can't save shares: " + ex);
        }
    }

    private void updateState() {
        // Swing controls may only be touched on the event thread, so a call from another thread
        // reposts itself there.
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            // The server may be started from a launcher thread
            javax.swing.SwingUtilities.invokeLater(this::updateState);
            return;
        }
        boolean running = shareBean.isRunning();
        startAction.setEnabled(!running);
        stopAction.setEnabled(running);
        port.setEnabled(!running);
        status.setText(running ? Msg.get("share.runningAt", "http://" + NetUtil.getLocalHostAddress() + ":" + shareBean.getPort())
                : Msg.get("share.stopped"));
    }
}
