/*
 * A frame that restores project folders from a backup zip into the current project group's folder.
 * Opening a zip lists the distinct names before the first '/' of its entries, sorted and all
 * selected; the zip file field is kept for the later restore. Restoring runs in a SwingWorker:
 * each selected folder's files are copied into a destination folder under the group location,
 * progress is published as a percentage per finished folder, and done() runs on the event thread
 * to register the restored project files as recent and report the count or the error.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.util.IO;

/**
 * Restores projects from a backup made by JBackupFrame: the chosen project folders of the zip file
 * are unpacked into the current project group's folder. A folder of the same name that is there
 * already is kept, the restored one gets a unique name.
 */
public class JRestoreFrame extends JFrame {

    private final DefaultListModel<String> model = new DefaultListModel<>();
    private final JList<String> projects = new JList<>(model);
    private final JProgressBar progress = new JProgressBar();
    private final JButton restoreButton = new JButton(Msg.get("ui.restore"));
    private File zip;

    public JRestoreFrame(MileNixContext context) {
        super(Msg.get("ui.restoreProjects"));
        JButton openButton = new JButton(Msg.get("ui.openBackup") + "...");
        JPanel north = new JPanel(new BorderLayout(6, 0));
        north.add(new JLabel(Msg.get("ui.selectProjectsToRestore")), BorderLayout.CENTER);
        north.add(openButton, BorderLayout.EAST);
        // The list, progress bar and button are laid out the same way as in the backup frame.
        setContentPane(JBackupFrame.createContent(north, projects, progress, restoreButton));
        openButton.addActionListener(e -> open());
        restoreButton.addActionListener(e -> restore());
        restoreButton.setEnabled(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(420, 360);
        setLocationRelativeTo(context.getFrame());
    }

    /**
     * Lets the user pick a backup and lists its project folders.
     */
    private void open() {
        FileChooser chooser = ChooserFactory.createFileChooser(this);
        chooser.setFileFilter(new FileNameExtensionFilter("Zip", "zip"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        zip = chooser.getSelectedFile();
        // The old list is cleared first, so a zip that fails to read leaves the list empty.
        model.clear();
        try (ZipFile zf = new ZipFile(zip)) {
            TreeSet<String> folders = new TreeSet<>();
            zf.stream().forEach(e -> {
                int slash = e.getName().indexOf('/');
                // Entries with no '/' or starting with '/' belong to no project folder and are
                // skipped; "Trip/a.jpg" gives "Trip".
                if (slash > 0) {
                    folders.add(e.getName().substring(0, slash));
                }
            });
            folders.forEach(model::addElement);
            projects.setSelectionInterval(0, model.getSize() - 1);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void restore() {
        // The selection and location are read on the event thread, before the worker starts.
        List<String> selected = projects.getSelectedValuesList();
        File location = ProjectGroups.getInstance().getCurrentGroup().getLocation();
        // Disabled while the worker runs so two restores can't overlap; done() enables it again.
        restoreButton.setEnabled(false);
        new SwingWorker<List<File>, Integer>() {
            @Override
            protected List<File> doInBackground() throws Exception {
                List<File> restored = new ArrayList<>();
                try (ZipFile zf = new ZipFile(zip)) {
                    for (int i = 0; i < selected.size(); i++) {
                        String folder = selected.get(i);
                        // The entries of this folder go into dest, whose name may differ from the
                        // folder name in the zip.
                        File dest = IO.ensureUnique(location, folder);
                        // The trailing separator keeps a sibling such as ".../Trip2" from passing
                        // the prefix check for ".../Trip".
                        String destPath = dest.getCanonicalPath() + File.separator;
                        for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                            ZipEntry entry = en.nextElement();
                            // Directory entries are skipped; folders are created only as parents
                            // of files, so a folder with no files is not restored.
                            if (entry.isDirectory() || !entry.getName().startsWith(folder + "/")) {
                                continue;
                            }
                            // Strips the "folder/" prefix: "Trip/sub/a.jpg" becomes
                            // dest/sub/a.jpg.
                            File f = new File(dest, entry.getName().substring(folder.length() + 1));
                            // Entries must stay within the restored folder
                            if (!f.getCanonicalPath().startsWith(destPath)) {
                                // Throwing stops the whole restore; files already written stay,
                                // and done() shows the error.
                                throw new IOException("Bad entry in backup: " + entry.getName());
                            }
                            f.getParentFile().mkdirs();
                            try (InputStream in = zf.getInputStream(entry)) {
                                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                        restored.add(dest);
                        // Multiplies before dividing so integer division keeps precision: three
                        // folders give 33, 66 and 100.
                        publish(100 * (i + 1) / selected.size());
                    }
                }
                return restored;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Several published values can arrive together, and only the latest is shown.
                progress.setValue(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                restoreButton.setEnabled(true);
                try {
                    // get() wraps a failure of doInBackground in an ExecutionException, which is
                    // why the cause is shown below.
                    List<File> restored = get();
                    restored.forEach(dir -> {
                        File projectFile = new File(dir, AlbumProject.PROJECT_FILE_NAME);
                        // Only restored folders that hold a project file are added to the recent
                        // projects.
                        if (projectFile.exists()) {
                            RecentProjectFiles.getInstance().addFile(projectFile);
                        }
                    });
                    JOptionPane.showMessageDialog(JRestoreFrame.this, Msg.get("ui.restoreDone", restored.size(), location),
                            getTitle(), JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(JRestoreFrame.this, cause.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
