package se.dradedex.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JOptionPane;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.NamedThreadFactory;

/**
 * Adds folders by link. A linked folder is either linked as it is, or mirrored: album folders are
 * made for it and its sub folders, holding links to the supported files. The user decides once
 * per add; the mirrors are filled in the background until awaitCompletion.
 */
public class LinkTreeBuilder {

    public enum LinkDecision {
        UNDECIDED, LINK_FOLDER, MIRROR_CONTENT
    }

    private final JExplorerPanel explorer;
    private LinkDecision decision = LinkDecision.UNDECIDED;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Link tree builder"));
    private final List<Future<?>> work = new ArrayList<>();

    public LinkTreeBuilder(JExplorerPanel explorer) {
        this.explorer = explorer;
    }

    /**
     * Asks the user, the first time, whether folders are linked as they are or mirrored.
     *
     * @return the decision, UNDECIDED if the user cancelled
     */
    public LinkDecision getLinkDecision() {
        if (decision == LinkDecision.UNDECIDED) {
            Object[] options = { Msg.get("ui.linkFolder"), Msg.get("ui.mirrorContent"), Msg.get("ui.cancel") };
            int answer = JOptionPane.showOptionDialog(explorer, Msg.get("ui.linkFolderQuestion"), Msg.get("ui.link"),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            decision = answer == 0 ? LinkDecision.LINK_FOLDER
                    : answer == 1 ? LinkDecision.MIRROR_CONTENT : LinkDecision.UNDECIDED;
        }
        return decision;
    }

    /**
     * Makes a folder in target that mirrors dir. The folder is returned at once, not yet added to
     * target; its content is made in the background.
     */
    public AlbumObject mirrorContent(File dir, AlbumObject target) throws IOException {
        File folderDir = new File(target.getFile(), target.getUniqueName(dir.getName()));
        if (!folderDir.mkdir()) {
            throw new IOException(Msg.get("edit.cantCreateFolder", folderDir));
        }
        AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
        AlbumObject folder = factory.createInstance(folderDir, target);
        work.add(executor.submit(() -> {
            fill(factory, dir, folder);
            return null;
        }));
        return folder;
    }

    private void fill(AlbumObjectFactory factory, File dir, AlbumObject folder) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        Set<AlbumObject> links = new LinkedHashSet<>();
        for (File f : files) {
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                File subDir = new File(folder.getFile(), folder.getUniqueName(f.getName()));
                if (subDir.mkdir()) {
                    AlbumObject sub = factory.createInstance(subDir, folder);
                    fill(factory, f, sub);
                    links.add(sub);
                }
            } else if (FileFilters.isFileSupported(f)) {
                LinkFile link = new LinkFile(folder.getFile(), folder.getUniqueName(f.getName()), f);
                links.add(factory.createInstance(link, folder));
            }
        }
        if (!links.isEmpty()) {
            folder.add(links);
        }
    }

    /**
     * Waits until all mirrors are filled. A failure is shown to the user.
     */
    public void awaitCompletion() {
        try {
            for (Future<?> f : work) {
                f.get();
            }
        } catch (ExecutionException ex) {
            Debug.showErrorDialog(explorer, ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            work.clear();
            executor.shutdown();
        }
    }
}
