/*
 * Imports a published album into the current project group, reusing the publishing wizard's
 * connection steps. Once connected, the worker lists the non-hidden folders of the account's web
 * root into the download step, and the download action hands the chosen folder name to download.
 * download fetches the files named by the album's manifest into a folder of downloaded albums and
 * rebuilds a project from them in a separate project folder. It then closes the wizard and opens
 * that project in the main window. Remote work runs on the inherited worker, and list and status
 * changes are posted back with invokeLater.
 */
package se.dradedex.milenix;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.milenix.projectgroups.ProjectGroups;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

/**
 * Imports a published album: after connecting to the account (as when publishing), the albums in
 * the account's web root are listed, and the chosen one is downloaded and made into a project of
 * the current project group, which is then opened.
 */
public class JDownloadWizard extends JPublishWizard {

    /**
     * The step listing the published albums and downloading one.
     */
    class DownloadStep extends ControlPanel {

        /**
         * Filled on the event thread after the worker has read the remote folder. It is cleared
         * first, so connecting again does not repeat names.
         */
        final DefaultListModel<String> model = new DefaultListModel<>();
        final JList<String> albums = new JList<>(model);
        /**
         * The list allows a single selection, so the selected value is the one album to fetch.
         */
        final Action downloadAction = new AbstractAction(Msg.get("publish.download")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                String album = albums.getSelectedValue();
                if (album != null) {
                    download(album);
                }
            }
        };

        DownloadStep() {
            albums.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            albums.setVisibleRowCount(10);
            add(new JLabel(Msg.get("publish.selectAlbumToImport")));
            add("br hfill vfill", new JScrollPane(albums));
            add("br right", new JButton(downloadAction));
            // The button starts disabled, and the selection listener keeps it in step with the
            // list, including after the model is cleared.
            downloadAction.setEnabled(false);
            albums.addListSelectionListener(e -> downloadAction.setEnabled(albums.getSelectedValue() != null));
        }
    }

    private final DownloadStep downloadStep = new DownloadStep();

    public JDownloadWizard(MileNixContext context) {
        super(context);
        setTitle(Msg.get("ui.importPublishedAlbum"));
        addStep(downloadStep);
    }

    /**
     * An unset or placeholder web root gives "", which means no directory change after connecting
     * and no prefix in combinePaths.
     */
    private String getWebRoot() {
        String root = uploadBean.getFtpWebRootDirectory();
        return root == null || AccountProfile.VALUE_UNSET.equals(root) ? "" : root;
    }

    /**
     * Lists the folders of the web root once connected.
     */
    @Override
    protected void connected() {
        setStatus(Msg.get("publish.connected", uploadBean.getFtpServer()));
        showStep(downloadStep);
        // Listing the remote folder can block, so it runs on the worker and not on the event
        // thread.
        worker.submit(() -> {
            try {
                if (!getWebRoot().isEmpty()) {
                    uploadBean.getRemoteFS().setDirectory(getWebRoot());
                }
                // TreeSet sorts the names and drops repeats, so folders listed as "b" and then "a"
                // show as a, b. Dot folders are skipped.
                TreeSet<String> names = new TreeSet<>();
                for (RemoteFile f : uploadBean.getRemoteFS().getFiles()) {
                    if (f.isDirectory() && !f.getName().startsWith(".")) {
                        names.add(f.getName());
                    }
                }
                SwingUtilities.invokeLater(() -> {
                    downloadStep.model.clear();
                    names.forEach(downloadStep.model::addElement);
                });
            } catch (Exception ex) {
                failed(ex);
            }
        });
    }

    /**
     * Downloads the album's files (as its manifest lists them) next to the projects, recreates
     * its project from the album's settings and opens it.
     */
    private void download(String album) {
        // Disabled so a second click cannot start a parallel download. It is enabled again only
        // when the download fails, because on success the wizard is disposed.
        downloadStep.downloadAction.setEnabled(false);
        File location = ProjectGroups.getInstance().getCurrentGroup().getLocation();
        // Both local folders are picked from the album name before the worker starts. The album's
        // files go under the downloaded-albums folder, and the project gets a folder of its own.
        File projectDir = IO.ensureUnique(location, album);
        File albumDir = IO.ensureUnique(new File(location, Msg.get("publish.downloadedAlbums")), album);
        String remoteDir = IO.combinePaths(getWebRoot(), album);
        setStatus(Msg.get("publish.downloading", album));
        worker.submit(() -> {
            try {
                // The sizes are summed so the progress event knows the total byte count.
                List<RemoteFile> files = new ArrayList<>(new AlbumManifest(uploadBean.getRemoteFS(), remoteDir).getContent());
                long total = 0;
                for (RemoteFile f : files) {
                    total += f.size();
                }
                // Creates the downloaded-albums folder that holds albumDir.
                albumDir.getParentFile().mkdirs();
                // Resets the shared byte counter so progress starts from zero for this download.
                uploadBean.processedBytes.set(0);
                // The number of parallel transfers comes from the preferences combo box, whose
                // items are Integers.
                int transfers = (Integer) context.getFrame().preferencesWindow.maxSimultaneousTransfers.getSelectedItem();
                new DownloadWorkers(uploadBean, new ByteProgressEvent(this, total), new TreeSet<>(files), remoteDir,
                        transfers, albumDir).downloadFiles();
                // The project folder is made only after every file has arrived, so a failed
                // download leaves no half-made project.
                projectDir.mkdirs();
                RecoveryTool.recreateProjectFromAlbum(albumDir, projectDir);
                // Closing the wizard and loading the project happen on the event thread, since
                // both touch Swing.
                SwingUtilities.invokeLater(() -> {
                    setStatus(Msg.get("publish.done"));
                    dispose();
                    context.getFrame().loadProject(new File(projectDir, AlbumProject.PROJECT_FILE_NAME));
                });
            } catch (Exception ex) {
                // The error is reported and the download button is enabled again, so the user can
                // retry or pick another album.
                failed(ex);
                SwingUtilities.invokeLater(() -> downloadStep.downloadAction.setEnabled(true));
            }
        });
    }
}
