package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A page that the album maker writes. A page whose file already holds the same bytes is left
 * untouched, so its date stays and it is not uploaded again.
 */
public class TargetPage {

    private final File file;

    public TargetPage(File file) {
        this.file = file;
    }

    /**
     * Writes the content in the named encoding, if it differs from the file's.
     *
     * @throws java.io.UnsupportedEncodingException if the encoding is not supported
     */
    public void writeChangesBg(String content, String charsetName) throws IOException {
        writeChanges(content.getBytes(charsetName));
    }

    /**
     * Writes the content in the given encoding, if it differs from the file's.
     */
    public void writeChangesBg(String content, Charset charset) throws IOException {
        writeChanges(content.getBytes(charset));
    }

    /**
     * The write is done before the call returns, in the caller's thread (album pages are made in
     * worker threads already): nothing later waits for pending writes, and the album's files must
     * be complete when making ends.
     */
    private void writeChanges(byte[] data) throws IOException {
        if (file.isFile() && file.length() == data.length && Arrays.equals(Files.readAllBytes(file.toPath()), data)) {
            return;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            Files.createDirectories(dir.toPath());
        }
        Files.write(file.toPath(), data);
    }
}
