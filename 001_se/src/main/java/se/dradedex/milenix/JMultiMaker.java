/*
 * Queues album jobs and runs them one at a time on a single daemon thread, listing each job in a
 * table. A job either loads a saved project into a fresh engine and makes the album (smart or
 * forced), uploads an engine's album to its account, or does both. A job from makeInBackground
 * only listens to a make already running on the main window's engine. Jobs report status and
 * percent through volatile fields and refresh the table model on the event thread. Opening the
 * window needs a valid license, but the queue methods work whether or not it is shown.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;

/**
 * Makes and publishes albums in the background, one job after the other, while the user goes on
 * working: the current project (from the album menu) or several saved projects (added in this
 * window, which needs a valid license). The window lists the jobs with their progress.
 */
public class JMultiMaker extends JFrame {

    /**
     * One background job: making and/or uploading one project.
     */
    private class Job implements AlbumBeanListener, TransferListener {

        /**
         * The project to load; null for jobs that work on a given engine.
         */
        final File projectFile;
        /**
         * The caller's engine. It is used as is when the job does not make.
         */
        final AlbumBean givenEngine;
        /**
         * Three states: null gives a smart make; otherwise makeAlbum runs with appending set to
         * the opposite of this flag.
         */
        final Boolean forceRebuild;
        final boolean forceVideoProcessing;
        final boolean make;
        final boolean upload;
        /**
         * Volatile because the executor thread writes it while the table reads it on the event
         * thread.
         */
        volatile String status = Msg.get("ui.queued");
        volatile int percent;

        Job(File projectFile, AlbumBean engine, Boolean forceRebuild, boolean forceVideoProcessing, boolean make, boolean upload) {
            this.projectFile = projectFile;
            this.givenEngine = engine;
            this.forceRebuild = forceRebuild;
            this.forceVideoProcessing = forceVideoProcessing;
            this.make = make;
            this.upload = upload;
        }

        String getName() {
            return projectFile != null ? AlbumProject.getName(projectFile) : givenEngine.getCurrentProject().getName();
        }

        /**
         * Runs on the executor thread, so jobs never overlap.
         */
        void run() {
            try {
                AlbumBean engine = givenEngine;
                if (make) {
                    update(Msg.get("ui.makingAlbum"), 0);
                    // A make job builds its own engine and project from the saved file, so it
                    // never shares the main window's engine.
                    engine = new AlbumBean();
                    AlbumProject project = new AlbumProject(projectFile, new AlbumObjectFactory(engine));
                    engine.setCurrentProject(project);
                    engine.setProperties(project.getProperties());
                    SignInManager sim = SignInManager.getInstance();
                    engine.setUserName(sim.isSignedIn() ? sim.getUserName() : null);
                    // true means no appending, so everything is remade; false means appending to
                    // the existing album.
                    if (forceRebuild != null) {
                        engine.setAppendImages(!forceRebuild);
                    }
                    engine.setForceVideoProcessing(forceVideoProcessing);
                    // Makes this job receive image-processing progress for its row.
                    engine.addAlbumBeanListener(this);
                    if (forceRebuild != null) {
                        engine.makeAlbum();
                    } else {
                        engine.smartMakeAlbum();
                    }
                }
                if (upload) {
                    // Without an account the job fails here, and the catch below shows the failure
                    // in its row.
                    AccountProfile account = AccountManager.getInstance().findCurrentAccount(engine);
                    if (account == null) {
                        throw new IllegalStateException(Msg.get("upload.noAccount"));
                    }
                    update(Msg.get("ui.uploading"), 0);
                    AlbumProject current = context.getFrame().getCurrentProject();
                    // Compared by project file. This applies only to make jobs, since their engine
                    // holds a separately loaded project.
                    if (make && current != null && current.getProjectFile().equals(engine.getCurrentProject().getProjectFile())) {
                        // the album's address goes on the main window's project, which shows it
                        engine.setCurrentProject(current);
                    }
                    UploadBean uploadBean = new UploadBean(engine);
                    uploadBean.setAccountProperties(account);
                    uploadBean.addTransferListener(this);
                    uploadBean.connect();
                    // Disconnects in finally, so the connection closes even when the upload
                    // throws.
                    try {
                        uploadBean.uploadAlbum(engine, false);
                    } finally {
                        uploadBean.disconnect();
                    }
                }
                // 100 percent marks the job as finished for the remove-finished button.
                update(Msg.get("ui.done"), 100);
                SwingUtilities.invokeLater(context.getFrame()::directorySelected);
            } catch (Exception | Error ex) {
                ex.printStackTrace(System.err);
                update(Msg.get("ui.failed") + ": " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()), percent);
            }
        }

        void update(String status, int percent) {
            this.status = status;
            this.percent = percent;
            // Called from the executor thread and from listener callbacks, so the refresh is
            // posted to the event thread.
            SwingUtilities.invokeLater(model::fireTableDataChanged);
        }

        @Override
        public void imageProcessingStarted(AlbumBeanEvent e) {
            // Guards against division by zero. For example, 30 of 120 files gives 100*30/120 = 25.
            if (e.getTotalFiles() > 0) {
                update(Msg.get("ui.makingAlbum"), 100 * e.getProcessedFiles() / e.getTotalFiles());
            }
        }

        @Override
        public void fileProcessingProgress(ProgressEvent e) {
            if (e.total > 0) {
                // Computed in long and then cast. For example, 5,000,000 of 20,000,000 bytes gives
                // 25.
                update(Msg.get("ui.uploading"), (int) (100 * e.processed / e.total));
            }
        }

        @Override
        public void albumMakingDone(boolean successful) {
            // Only for a make handed over while running, which this job follows
            if (!make && !upload) {
                // A failure keeps the last percent rather than 100. The row is still removable,
                // through its failed status.
                update(successful ? Msg.get("ui.done") : Msg.get("ui.failed"), successful ? 100 : percent);
                givenEngine.removeAlbumBeanListener(this);
            }
        }
    }

    private final MileNixContext context;
    /**
     * A single thread runs the jobs in queue order. The daemon flag keeps the thread from holding
     * the program open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Multi maker");
        t.setDaemon(true);
        return t;
    });
    private final List<Job> jobs = new ArrayList<>();
    private final AbstractTableModel model = new AbstractTableModel() {
        // The first two entries are message keys; the third is shown as is.
        private final String[] columns = {"ui.project", "ui.status", "%"};

        @Override
        public int getRowCount() {
            return jobs.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return column < 2 ? Msg.get(columns[column]) : columns[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            Job job = jobs.get(row);
            // Column 0 gives the name, column 1 the status and column 2 the boxed percent.
            return column == 0 ? job.getName() : column == 1 ? job.status : job.percent;
        }
    };

    public JMultiMaker(MileNixContext context) {
        super(Msg.get("ui.multiMaker"));
        this.context = context;
        JTable table = new JTable(model);
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(560, 260));
        JButton addButton = new JButton(Msg.get("ui.addProjects") + "...");
        addButton.addActionListener(e -> addProjects(false));
        JButton addAndUploadButton = new JButton(Msg.get("ui.addProjectsAndUpload") + "...");
        addAndUploadButton.addActionListener(e -> addProjects(true));
        JButton clearButton = new JButton(Msg.get("ui.removeFinished"));
        clearButton.addActionListener(e -> {
            // Removes finished rows (100 percent) and failed rows; queued and running rows stay.
            jobs.removeIf(j -> j.percent == 100 || j.status.startsWith(Msg.get("ui.failed")));
            model.fireTableDataChanged();
        });
        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(addAndUploadButton);
        buttons.add(clearButton);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(scroller, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setIconImages(context.getFrame().getIconImages());
        pack();
        setLocationRelativeTo(context.getFrame());
    }

    /**
     * The window, where saved projects can be queued, is for licensed users only.
     */
    @Override
    public void setVisible(boolean visible) {
        // Hiding is always allowed; showing without a valid license only gives a message.
        if (visible && !context.getLicenseManager().isLicenseValid()) {
            JOptionPane.showMessageDialog(context.getFrame(), Msg.get("ui.licensedOnlyMask"), Msg.get("ui.multiMaker"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        super.setVisible(visible);
    }

    public void makeCurrentProjectInBackground(boolean upload) {
        makeCurrentProjectInBackground(null, false, upload);
    }

    /**
     * Saves the current project and queues making it (and uploading it if asked).
     *
     * @param forceRebuild null for a smart make, true to remake everything, false to append
     */
    public void makeCurrentProjectInBackground(Boolean forceRebuild, boolean forceVideoProcessing, boolean upload) {
        MileNixFrame frame = context.getFrame();
        // The job reads the project from disk, so the project is saved first. If saving fails or
        // is cancelled, nothing is queued.
        if (!frame.saveProject(false)) {
            return;
        }
        queue(new Job(frame.projectChooser.getSelectedFile(), null, forceRebuild, forceVideoProcessing, true, upload));
    }

    /**
     * Queues uploading the album of the engine, as made, to the engine's account.
     */
    public void uploadInBackground(AlbumBean engine) {
        queue(new Job(null, engine, null, false, false, true));
    }

    /**
     * Takes over a make that is running, started in the main window: the job follows its progress,
     * and the album is uploaded when made, if asked.
     */
    public void makeInBackground(MakeAlbumTask task, boolean upload) {
        // Both flags are false, so this job is never run on the executor. It only follows the
        // running make through its listener and then chains an upload job.
        Job job = new Job(null, task.engine, null, false, false, false) {
            @Override
            public void albumMakingDone(boolean successful) {
                super.albumMakingDone(successful);
                if (successful && upload) {
                    SwingUtilities.invokeLater(() -> uploadInBackground(task.engine));
                }
            }
        };
        // Set before the listener is added, so the row reads as making rather than queued.
        job.status = Msg.get("ui.makingAlbum");
        task.engine.addAlbumBeanListener(job);
        jobs.add(job);
        model.fireTableDataChanged();
    }

    private void addProjects(boolean upload) {
        FileChooser chooser = ChooserFactory.createFilesChooser(this);
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter("mileNix Project files", "jap"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File f : chooser.getSelectedFiles()) {
                // Each chosen file becomes its own smart-make job.
                queue(new Job(f, null, null, false, true, upload));
            }
        }
    }

    /**
     * The row is added and shown before submitting, so it appears as queued while earlier jobs
     * run.
     */
    private void queue(Job job) {
        jobs.add(job);
        model.fireTableDataChanged();
        context.getFrame().statusBar.setText(Msg.get("ui.queuedInBackground", job.getName()));
        executor.submit(job::run);
    }
}
