/*
 * Lets the user choose recent projects and writes each chosen project's folder into one zip file.
 * The constructor lists the recent projects, all selected; backup() asks for the zip file and
 * hands the work to a SwingWorker, which adds each folder under a name unique within the zip,
 * stamps the project's root folder with the backup time and publishes a percentage for the
 * progress bar. done() reports success, or deletes the incomplete zip and shows the error.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;

/**
 * Backs up project folders (project file, album objects and their settings) into one zip file.
 * The projects to back up are chosen among the recent ones; each backed up project gets its last
 * backup date. JRestoreFrame puts the projects back.
 */
public class JBackupFrame extends JFrame {

    private final DefaultListModel<AlbumProject> model = new DefaultListModel<>();
    private final JList<AlbumProject> projects = new JList<>(model);
    private final JProgressBar progress = new JProgressBar();
    private final JButton backupButton = new JButton(Msg.get("ui.backup") + "...");

    public JBackupFrame(MileNixContext context) {
        super(Msg.get("ui.backupProjects"));
        AlbumProject.getRecentProjects().forEach(model::addElement);
        // Every recent project starts selected.
        projects.setSelectionInterval(0, model.getSize() - 1);
        ListCellRenderer<Object> names = new DefaultListCellRenderer();
        // The list shows each project's name, passed to a default renderer in place of the project
        // object.
        projects.setCellRenderer((l, p, i, sel, focus) -> names.getListCellRendererComponent(l, p.getName(), i, sel, focus));
        setContentPane(createContent(new JLabel(Msg.get("ui.selectProjectsToBackup")), projects, progress, backupButton));
        backupButton.addActionListener(e -> backup());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(context.getFrame());
    }

    /**
     * The layout of this frame and of JRestoreFrame: the heading above the list of projects, the
     * progress bar and the button below; the button is on while projects are selected.
     */
    static JPanel createContent(JComponent north, JList<?> list, JProgressBar progress, JButton button) {
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(north, BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(6, 0));
        progress.setStringPainted(true);
        south.add(progress, BorderLayout.CENTER);
        south.add(button, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
        // The button follows the selection: off when nothing is selected.
        list.addListSelectionListener(e -> button.setEnabled(!list.isSelectionEmpty()));
        return content;
    }

    private void backup() {
        FileChooser chooser = ChooserFactory.createFileChooser(this);
        chooser.setFileFilter(new FileNameExtensionFilter("Zip", "zip"));
        // Suggests a file name with today's date in year-month-day form.
        chooser.setSelectedFile(new File("mileNix projects " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".zip"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The extension check ignores case, so "Backup.ZIP" is kept as is and "Backup" becomes
        // "Backup.zip".
        File zip = chooser.getSelectedFile().getName().toLowerCase().endsWith(".zip")
                ? chooser.getSelectedFile() : new File(chooser.getSelectedFile().getPath() + ".zip");
        // The selection is read here on the event thread; the worker only reads this list.
        List<AlbumProject> selected = projects.getSelectedValuesList();
        // Stays off until done(), so a second backup can't start while this one writes.
        backupButton.setEnabled(false);
        new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() throws Exception {
                try (OutputStream out = new FileOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
                    Set<String> names = new HashSet<>();
                    for (int i = 0; i < selected.size(); i++) {
                        AlbumProject project = selected.get(i);
                        File dir = project.getProjectFile().getParentFile();
                        // Folders of the same name get a number, as restoring lists them by name
                        String name = dir.getName();
                        // add() returns false for a name already taken, so two folders called
                        // "Trip" become "Trip" and "Trip 2", and a third "Trip 3".
                        for (int n = 2; !names.add(name); n++) {
                            name = dir.getName() + " " + n;
                        }
                        addFolder(zos, dir, name);
                        AlbumObject root = project.getRootFolder();
                        if (root != null) {
                            // The time is stored as a hidden property of the root folder and saved
                            // right away; a project without a root folder is copied but not
                            // stamped.
                            root.getProperties().putHidden(AlbumObjectProperties.LAST_BACKUP_DATE, System.currentTimeMillis());
                            root.getProperties().save();
                        }
                        // Multiplying before dividing keeps integer precision: with 3 projects
                        // this publishes 33, 66 and 100.
                        publish(100 * (i + 1) / selected.size());
                    }
                }
                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Published values may arrive together; only the latest matters.
                progress.setValue(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                backupButton.setEnabled(true);
                // get() rethrows a failure of doInBackground wrapped in an ExecutionException,
                // which the catch unwraps to its cause.
                try {
                    get();
                    JOptionPane.showMessageDialog(JBackupFrame.this, Msg.get("ui.backupDone", zip), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    // A failed backup leaves no partial zip behind.
                    zip.delete();
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    JOptionPane.showMessageDialog(JBackupFrame.this, cause.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Adds a folder with all its content, under the given name.
     */
    private static void addFolder(ZipOutputStream zos, File dir, String name) throws IOException {
        Path base = dir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Only regular files are collected, from every subfolder, so empty folders get no
            // entry; the walk stream is closed before any file is copied.
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path p : files) {
            // Entry names use "/" whatever the system's separator, e.g. "Trip 2/photos/a.jpg" for
            // photos\a.jpg on Windows.
            zos.putNextEntry(new ZipEntry(name + "/" + base.relativize(p).toString().replace(File.separatorChar, '/')));
            Files.copy(p, zos);
            zos.closeEntry();
        }
    }
}
