package se.dradedex.milenix;

import java.io.File;
import java.text.Normalizer;

import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;

/**
 * A factory whose album objects are named without diacritics ("é" becomes "e"), so the names of
 * the album's files and pages are plain. The files themselves keep their names.
 */
public class NoDiacriticsAlbumObjectFactory extends AlbumObjectFactory {

    public NoDiacriticsAlbumObjectFactory(AlbumBean engine) {
        super(engine);
    }

    @Override
    public AlbumObject createInstance(File file, AlbumObject parent) {
        String name = file.getName();
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        if (!plain.equals(name)) {
            file = file instanceof LinkFile && !(file instanceof RenamedFile)
                    ? LinkFile.create(file.getParentFile(), plain, ((LinkFile) file).getTarget())
                    : new RenamedFile(plain, LinkFile.targetOf(file));
        }
        return super.createInstance(file, parent);
    }
}
