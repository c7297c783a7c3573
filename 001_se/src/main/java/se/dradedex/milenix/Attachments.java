package se.dradedex.milenix;

import java.io.File;

/**
 * The files attached to an album object: an audio clip and an image that represents the object.
 * Attached files are normally kept in the object's attachments folder, among its side files; the
 * object's properties tell which file is attached of each type.
 */
public class Attachments {

    public enum Type {
        AUDIO(AlbumObjectProperties.AUDIO_CLIP_PATH),
        IMAGE(AlbumObjectProperties.IMAGE_ATTACHMENT_PATH);

        final String property;

        Type(String property) {
            this.property = property;
        }
    }

    private final AlbumObject ao;

    Attachments(AlbumObject ao) {
        this.ao = ao;
    }

    /**
     * The attachments folder of a file or folder: in the .milenix folder beside a file, in the
     * .milenix folder inside a folder.
     */
    public static File getAttachmentsDir(File file) {
        return file.isDirectory()
                ? new File(new File(file, ControlFiles.MILENIX_DIR), "attachments")
                : new File(AlbumObjectImpl.getMilenixFolder(file), file.getName() + ".attachments");
    }

    /**
     * The attachments folder of the object.
     *
     * @param create if true, the folder is made if it is missing
     */
    public File getAttachmentsDir(boolean create) {
        File dir = getAttachmentsDir(ao.getFile());
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The attached file of the given type, or null if none is attached.
     */
    public File get(Type type) {
        String path = (String) ao.getProperties().get(type.property);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File f = new File(path);
        return f.isAbsolute() ? f : new File(getAttachmentsDir(false), path);
    }

    /**
     * True if a file of the given type is attached and exists.
     */
    public boolean isPresent(Type type) {
        File f = get(type);
        return f != null && f.exists();
    }

    /**
     * Attaches a file of the given type, or with null removes the attachment. A replaced or
     * removed file that lies in the attachments folder is deleted.
     */
    public void set(File file, Type type) {
        File old = get(type);
        File dir = getAttachmentsDir(false);
        if (old != null && !old.equals(file) && dir.equals(old.getParentFile())) {
            old.delete();
        }
        AlbumObjectProperties props = ao.getProperties();
        if (file == null) {
            props.remove(type.property);
        } else {
            props.putHidden(type.property, dir.equals(file.getParentFile()) ? file.getName() : file.getAbsolutePath());
        }
        props.save(false);
        if (ao instanceof AlbumObjectImpl) {
            ((AlbumObjectImpl) ao).firePropertyChange(type.property, old, file);
        }
        if (type == Type.IMAGE) {
            ao.updateRepresentingIcon();
        }
    }
}
