/*
 * Keeps a sorted set of remote file records and stores it in a remote directory as manifest.jmf.
 * The set is written as text, one line per file holding the modification time in whole seconds,
 * the size and the full path separated by tabs, and that text is packed into a zip with a single
 * entry, DES-encrypted first when the configuration asks for it. Reading a remote manifest fetches
 * the zip, picks the content entry, decrypts it if its name says so, and parses the lines back
 * into records. Equality and hashing use that same text, so two manifests are equal when their
 * listed seconds, sizes and paths match in order. Mutation, toString and prefix lookup synchronize
 * on the manifest.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;

import se.dradedex.util.DesEncrypter;
import se.dradedex.util.IO;

public class AlbumManifest {

    public static final String MANIFEST_NAME = "manifest.jmf";
    private static final String PLAIN_CONTENT = "content.txt";
    private static final String ENCRYPTED_CONTENT = "content.des";

    /**
     * Either the set passed by the caller or a ManifestBasedSet built here or by parse.
     */
    private NavigableSet<net.milenix.remotefs.RemoteFile> content;

    /**
     * Construct an AlbumManifest from a NavigableSet<net.milenix.remotefs.RemoteFile>
     */
    public AlbumManifest(NavigableSet<net.milenix.remotefs.RemoteFile> content) {
        this.content = content;
    }

    /**
     * Construct an empty AlbumManifest.
     */
    public AlbumManifest() {
        content = new ManifestBasedSet();
    }

    /**
     * Construct an AlbumManifest from a manifest file stored in a remote location.
     * @throws IOException if reading from or parsing the remote manifest goes wrong,
     *          or it doesn't exist
     */
    public AlbumManifest(RemoteFS remoteFS, String remoteDir)
            throws IOException, RemoteFSException {
        String s = read(remoteFS, remoteDir);
        content = parse(s);
    }

    /**
     * Returns the stored set itself, so changes made through it change this manifest.
     */
    public NavigableSet<net.milenix.remotefs.RemoteFile> getContent() {
        return content;
    }

    public synchronized void putFile(net.milenix.remotefs.RemoteFile rf) {
        // When the set already holds an element that compares equal, add alone would keep the old
        // one; removing first lets the new record's date and size replace it.
        content.remove(rf);
        content.add(rf);
    }

    public synchronized void removeFile(net.milenix.remotefs.RemoteFile rf) {
        content.remove(rf);
    }

    @Override
	public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AlbumManifest other = (AlbumManifest) obj;
        return this.toString().equals(other.toString());
    }

    @Override
	public synchronized String toString() {
        StringBuilder buf = new StringBuilder();
        for (net.milenix.remotefs.RemoteFile f : content) {
            // Milliseconds are cut to whole seconds and parse multiplies by 1000, so a date of
            // 1500 ms is written as "1" and read back as 1000 ms.
            buf.append(f.getModificationDate().getTime() / 1000).append('\t');
            buf.append(f.size()).append('\t');
            buf.append(f.getFullPath()).append('\n');
        }
        return buf.toString();
    }

    public byte[] getBytes() throws IOException {
        MileNix.logger.config("Writing manifest");
        byte[] bytes = toString().getBytes("UTF-8");
        ZipOutputStream zos;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (
                ZipOutputStream tmpZos = new ZipOutputStream(bos)) {
            zos = tmpZos;
            // The encryption flag is read at write time; reading decides by entry name instead,
            // though it still needs the same configured password.
            if (Config.getConfig().isEncryptManifest()) {
                zos.putNextEntry(new ZipEntry(ENCRYPTED_CONTENT));
                DesEncrypter encr = new DesEncrypter(
                        Config.getConfig().getManifestPassword()
                );
                zos.write(encr.encrypt(bytes));
            } else {
                zos.putNextEntry(new ZipEntry(PLAIN_CONTENT));
                zos.write(bytes);
            }
            zos.closeEntry();
            zos.finish();
        }
        return bos.toByteArray();
    }

    public void write(RemoteFS remoteFS, String remoteDir)
            throws IOException, RemoteFSException {
        remoteFS.put(
                new ByteArrayInputStream(getBytes()),
                IO.combinePaths(remoteDir, MANIFEST_NAME)
        );
    }

    private String read(RemoteFS remoteFS, String remoteDir)
            throws IOException, RemoteFSException {
        String path = IO.combinePaths(remoteDir, MANIFEST_NAME);
        ZipInputStream zis;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The whole remote manifest is buffered in memory before the zip is opened.
        remoteFS.get(path, bos);
        bos.close();

        byte[] rawbytes = bos.toByteArray();

        zis = new ZipInputStream(new ByteArrayInputStream(rawbytes));

        byte[] bytes = null;
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.equals(PLAIN_CONTENT)
                    || name.equals(ENCRYPTED_CONTENT)) {
                byte[] buffer = new byte[65536];
                // Reuses the download buffer for the entry content, since the raw bytes were
                // already copied out.
                bos.reset();
                int n;
                while ((n = zis.read(buffer)) >= 0) {
                    bos.write(buffer, 0, n);
                }
                zis.closeEntry();
                bytes = bos.toByteArray();
                // Only the first entry with a content name is read; any later entries are ignored.
                break;
            }
        }
        zis.close();
        if (bytes == null) {
            throw new IOException("Content file not found in manifest zip file");
        }
        // entry still refers to the matched entry here because the loop exits by break whenever
        // bytes is set.
        String name = entry.getName();
        if (name.equals(ENCRYPTED_CONTENT)) {
            DesEncrypter decr = new DesEncrypter(
                    Config.getConfig().getManifestPassword()
            );
            bytes = decr.decrypt(bytes);
            // A null result from decrypt is treated as failure, for example a wrong configured
            // password.
            if (bytes == null) {
                throw new IOException("Couldn't decrypt encrypted manifest");
            }
        }
        return new String(bytes, "UTF-8");
    }

    private ManifestBasedSet<net.milenix.remotefs.RemoteFile> parse(String manifest) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(manifest));
        ManifestBasedSet<net.milenix.remotefs.RemoteFile> files = new ManifestBasedSet<net.milenix.remotefs.RemoteFile>();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line, "\t");
                // Each line must have at least three tab-separated tokens; an empty or short line
                // throws NoSuchElementException, reported as IOException, and text after a third
                // tab is dropped.
                long date = 1000L * Long.parseLong(tokens.nextToken());
                long size = Long.parseLong(tokens.nextToken());
                String fullPath = tokens.nextToken();
                net.milenix.remotefs.RemoteFile file = new RemoteFileImpl(fullPath, size, date);
                files.add(file);
            }
        } catch (NoSuchElementException ex) {
            throw new IOException(ex);
        } catch (NumberFormatException ex) {
            throw new IOException("For manifest line: " + line, ex);
        }
        return files;
    }

    /**
     * Test if there is a file in the manifest whose full path starts with the
     * argument prefix. A prefix without a trailing "/" also matches file names
     * that merely begin with it, so a prefix "t" will match "test.html" etc.
     *
     * @param prefix The prefix to match.
     * @return true if there is a file that starts with that prefix.
     */
    synchronized boolean containsPrefix(String prefix) {
        net.milenix.remotefs.RemoteFile test = new RemoteFileImpl(prefix);
        // Only the single lowest entry at or above the probe is tested, so the answer depends on
        // the set's ordering placing any path with this prefix at that spot.
        net.milenix.remotefs.RemoteFile floor = content.ceiling(test);
        if (floor != null && floor.getFullPath().startsWith(prefix)) {
            return true;
        }
        return false;
    }

    /**
     * A TreeSet holding the files listed in a manifest.
     */
    static class ManifestBasedSet<RemoteFile> extends TreeSet<RemoteFile> {

        private ManifestBasedSet() {

        }
    }
}
