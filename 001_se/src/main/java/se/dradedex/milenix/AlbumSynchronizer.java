package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.CachedFile;
import se.dradedex.util.IO;

/**
 * Utility class to keep the thumbnail directory in the output
 * directory synchronized with the actual albumdirectory.
 */
public class AlbumSynchronizer
{
    protected AlbumBean engine;
    /** Debug mode? */
    public static boolean debugMode = false;

    /**
     * Construct object to keep an album root directory in sync with the
     * output directory.
     * Note that this only makes sense if the rootImageDirectory is not
     * the same as the outputDirectory.
     */
    public AlbumSynchronizer(AlbumBean engine)
    {
        this.engine = engine;
    }

    /**
     * Translate a (normal) eg. image.
     */
    public File translate(AlbumObject ao) {
        File rootOutputDirectory = engine.getOutputDir();
        return new File(rootOutputDirectory, ao.getPathFromRoot());
    }

    /**
     * Do a move from one location to another in the output folder.
     */
    public void moveTo(AlbumObject ao, File from, File to)
    {
        if(!Config.getConfig().isSynchronizeOutputDirectory()) {
            return;
        }

        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getOutputDir();

        // When source and output are the same directory the original is already in place, so only
        // the derived outputs below are moved.
        if(!rootImageDir.equals(rootOutputDir)) {
            moveFile(from, to);
        }
        if(ao.getCategory() == Category.video) {
            moveFile(getVideoFile(from), getVideoFile(to));
        }

        if(ao.getCategory() == Category.webPage) {
            moveFile(getWebPage(from), getWebPage(to));
        } else {
            // Folders have no thumbnail, closeup or slide page of their own; their contents move
            // with the directory rename.
            if(!from.isDirectory()) {
                moveFile(getThumbnailFile(from), getThumbnailFile(to));

                moveFile(getCloseupFile(from), getCloseupFile(to));
                moveFile(getCloseupPage(from), getCloseupPage(to));

                // Variants are listed before the thumbnail itself is moved, so they are looked up
                // next to the old name. Each keeps its name suffix but takes the new base name.
                for(File f : ImageRenderer.listVariantsFor(getThumbnailFile(from))) {
                    String newName = IO.baseName(to) + ImageRenderer.nameSuffix(f.getName());
                    File newFile = new File(getThumbnailFile(to).getParentFile(), newName);
                    moveFile(f, newFile);
                }
                for (File f : ImageRenderer.listVariantsFor(getCloseupFile(from))) {
                    String newName = IO.baseName(to) + ImageRenderer.nameSuffix(f.getName());
                    File newFile = new File(getCloseupFile(to).getParentFile(), newName);
                    moveFile(f, newFile);
                }

                // The audio clip is named after the attachment, not after the object, so it is
                // found through the attachments.
                if(ao.getAttachments().isPresent(Attachments.Type.AUDIO)) {
                    moveFile(getAudioClipFile(ao, from), getAudioClipFile(ao, to));
                }
            }
        }
    }

    /**
     * Deletes the output for the AlbumObject ao, including all attached related objects like
     * audio, videos and image variants (thumb, closeup etc).
     */
    public void delete(AlbumObject ao) {

        File file = translate(ao);

        // The output path is worked out before the check, but nothing is touched while
        // synchronization is off.
        if(!Config.getConfig().isSynchronizeOutputDirectory()) {
            return;
        }

        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getOutputDir();

        if(ao.getCategory() == Category.webPage) {
            getWebPage(file).delete();
        } else {
            // Only separate output trees lose the copy of the original; with a shared directory
            // the file is the source itself.
            if(!file.isDirectory() && !rootImageDir.equals(rootOutputDir)) {
                deleteFile(file);
                if(ao.getCategory() == Category.video) {
                    deleteFile(getVideoFile(file));
                }
            }
            deleteFile(getThumbnailFile(file));
            for(File f : ImageRenderer.listVariantsFor(getThumbnailFile(file))) {
                deleteFile(f);
            }
            deleteFile(getCloseupFile(file));
            for(File f : ImageRenderer.listVariantsFor(getCloseupFile(file))) {
                deleteFile(f);
            }
            deleteFile(getCloseupPage(file));
            // The audio clip file is null when no audio is attached, and deleteFile ignores null.
            deleteFile(getAudioClipFile(ao, file));
        }

        // A folder is removed whole, including its thumbnail and slide subfolders, but never when
        // output and source are the same directory.
        if(file.isDirectory()) {
            if(!rootImageDir.equals(rootOutputDir)) {
                deleteDirRecursively(file);
                log("Deleted directory " + file);
            }
        }
    }

    /**
     * Delete the specific file from the output.
     * Use this method if the file should be deleted in the output (but not yet
     * in the source) and the file is not an AlbumObject.
     * Otherwise use delete(AlbumObject).
     * @param file
     */
    @Deprecated
    public void delete(File file)
    {
        if(!Config.getConfig().isSynchronizeOutputDirectory()) {
            return;
        }

        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getOutputDir();

        if(file.isDirectory()) {
            if(!rootImageDir.equals(rootOutputDir)) {
                deleteDirRecursively(file);
                log("Deleted directory " + file);
            }
        } else {
            if(!rootImageDir.equals(rootOutputDir)) {
                deleteFile(file);
                // With no AlbumObject there is no category, so a video output is tried for every
                // file.
                deleteFile(getVideoFile(file));
            }
            deleteFile(getThumbnailFile(file));

            for (File f : ImageRenderer.listVariantsFor(getThumbnailFile(file))) {
                deleteFile(f);
            }

            deleteFile(getCloseupFile(file));

            for (File f : ImageRenderer.listVariantsFor(getCloseupFile(file))) {
                deleteFile(f);
            }

            deleteFile(getCloseupPage(file));
        }
    }

    /**
     * Delete only the original (non-scaled) output file.
     * Use only this method if a file is changed in the source and hence in the output directory and must
     * be regenerated.
     * @param ao
     */
    public void deleteOriginal(AlbumObject ao) {
        if(!Config.getConfig().isSynchronizeOutputDirectory()) {
            return;
        }
        File rootImageDir = new File(engine.getDirectory());
        File rootOutputDir = engine.getOutputDir();
        // In a shared directory the original is the source file and must stay.
        if(!rootImageDir.equals(rootOutputDir)) {
            deleteFile(translate(ao));
        }
    }

    /**
     * Depth first: File.delete only removes empty directories, so the children go first. Failures
     * are silently ignored.
     */
    private static void deleteDirRecursively(File dir)
    {
        for(File f : CachedFile.listFiles(dir)) {
            if(f.isDirectory()) {
                deleteDirRecursively(f);
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    private static void deleteFile(File f)
    {
        if(f != null) {
            // A missing file makes delete return false, so nothing is logged and no error is
            // raised.
            if(f.delete()) {
                log("Deleted " + f);
            }
        }
    }

    private static void moveFile(File from, File to)
    {
        // The target folder, such as a new thumbnail directory, may not exist yet; renameTo fails
        // without it.
        to.getParentFile().mkdirs();
        // A failed rename, for example a missing source, is silently skipped.
        if(from.renameTo(to)) {
            log("Moved " + from + " to " + to);
        }
    }

    private File getVideoFile(File translatedFile)
    {
        return engine.getVideoProcessor().getOutputVideoFile(translatedFile, translatedFile.getParentFile());
    }

    private File getThumbnailFile(File translatedFile)
    {
        // Thumbnails sit in a subfolder next to the translated file, under the name the engine
        // gives the target thumbnail.
        File thumbDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
        return new File(thumbDir, engine.getTargetThumbName(translatedFile));
    }

    private File getCloseupFile(File translatedFile) {
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, engine.getTargetName(translatedFile));
    }

    private File getCloseupPage(File translatedFile) {
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        // Slide page name is the base name plus the page extension, e.g. photo.jpg with ".html"
        // gives photo.html.
        return new File(slidesDir, IO.baseName(translatedFile.getName()) + engine.getPageExtension());
    }

    private File getWebPage(File translatedFile)
    {
        return new File(translatedFile.getParentFile(), IO.baseName(translatedFile.getName()) + engine.getPageExtension());
    }

    /**
     * Get the audio clip file for the given translated file of the specified AlbumObject
     * @return the audio clip file or null if no audio clip is specified
     */
    public File getAudioClipFile(AlbumObject ao, File translatedFile) {
        return getAudioClipFile(ao.getAttachments().get(Attachments.Type.AUDIO), translatedFile);
    }

    private File getAudioClipFile(File audioClip, File translatedFile) {
        if(audioClip != null) {
            File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
            // The clip keeps its own file name inside the slides folder.
            return new File(slidesDir, audioClip.getName());
        } else {
            return null;
        }
    }

    /**
     * Get the thumbnail file of the given AlbumObject in the thumbnail directory.
     */
    public File getAttachedThumb(AlbumObject ao, File translatedFile) {
        File thumbsDir = new File(translatedFile.getParentFile(), engine.getThumbnailDirectory());
        // Unlike getThumbnailFile, the name comes from the object's own targets rather than from
        // the file name.
        return new File(thumbsDir, Targets.of(ao).thumb);
    }

    /**
     * Get the closeup file of the given AlbumObject in the slides directory.
     */
    public File getAttachedCloseup(AlbumObject ao, File translatedFile) {
        File slidesDir = new File(translatedFile.getParentFile(), engine.getSlideDirectory());
        return new File(slidesDir, Targets.of(ao).closeup);
    }

    private static void log(String s)
    {
        // Output goes to standard out only when debugMode is set.
        if(debugMode) {
            System.out.println(s);
        }
    }

}
