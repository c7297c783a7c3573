/*
 * The publishing job of console mode: a made album is uploaded with -uploadAll to an FTP server,
 * and to an SFTP server, on the loopback address, then a -smartUpload sends only what changed, as
 * the manifest tells; a wrong password fails the upload with the server's reply before anything
 * is sent.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.remotefs.RemoteFSException;

import se.dradedex.util.BeanBinderBase;

/**
 * Each test starts a real server on the loopback address on a port the system picks, then hands
 * its home directory and connection options to uploadTwice, which checks the remote files. The
 * server-side hooks fill the shared stored list with each file the client writes.
 */
class ConsoleUploadTest {

    /**
     * JUnit makes a fresh directory for each test; the server home, config, photos and album all
     * go below it, so tests never share files.
     */
    @TempDir
    Path dir;

    /** The paths stored on the server, in order */
    final List<String> stored = new ArrayList<>();

    @Test
    void uploadsAlbumThenOnlyChanges() throws Exception {
        File home = dir.resolve("ftp").toFile();
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the real port is read from the started
        // listener at the call below.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("milenix");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // Without WritePermission the FTP user could log in but every store would be refused.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        factory.setFtplets(new HashMap<>(Map.of("count", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                // The argument is the path as the client sent it in the store command; the
                // smart-upload check expects it in the form "album/index.html".
                stored.add(request.getArgument());
                return FtpletResult.DEFAULT;
            }
        })));
        FtpServer server = factory.createServer();
        server.start();
        try {
            // 530 is the FTP reply for a failed login, so the refused upload's message must carry
            // the server's reply.
            uploadTwice(home, "530", "-ftpPort", "" + factory.getListener("default").getPort());
        } finally {
            // Stopping in finally frees the listener even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void uploadsOverSftp() throws Exception {
        Path home = dir.resolve("sftp");
        Files.createDirectories(home);
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // A host key is generated into the temp directory, since SSH needs one before it accepts
        // sessions.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        // Only milenix/secret logs in, so the run with the wrong password is refused before any
        // file is opened.
        server.setPasswordAuthenticator((user, password, session) -> user.equals("milenix") && password.equals("secret"));
        // Every session is rooted at home, so the client's "album/..." paths land below it.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void open(ServerSession session, String remoteHandle, Handle handle) {
                // Only file handles opened for writing count; reads and directory listings are
                // left out, which keeps the list the same as the FTP upload list.
                if (handle instanceof FileHandle fh && fh.getOpenOptions().contains(StandardOpenOption.WRITE)) {
                    stored.add(handle.getFile().toString().substring(1)); // "/album/..." below the root
                }
            }
        });
        server.setSubsystemFactories(List.of(sftp));
        server.start();
        try {
            // SFTP is chosen by -protocol, while its port still goes through -ftpPort.
            uploadTwice(home.toFile(), "Auth fail", "-protocol", "sftp", "-ftpPort", "" + server.getPort());
        } finally {
            server.stop();
        }
    }

    /** Makes an album, uploads it whole, then changes a page and uploads smartly. */
    private void uploadTwice(File home, String refusal, String... connection) throws Exception {
        // Points the config directory into the temp directory so the run never reads or writes the
        // user's own config.
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        File photos = dir.resolve("photos").toFile();
        photos.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "photo1.jpg"));
        File album = dir.resolve("album").toFile();
        // A first run with no upload option only makes the album from the single blank JPEG, using
        // the Plain skin found below program directory 001_se.
        console(new String[] {"-programDirectory", "001_se", "-directory", photos.getPath(),
                "-outputDirectory", album.getPath(), "-skin", "Plain"});
        List<String> upload = new ArrayList<>(List.of("-directory", photos.getPath(), "-outputDirectory", album.getPath(),
                "-ftpServer", "127.0.0.1", "-ftpUser", "milenix", "-ftpPassword", "secret"));
        upload.addAll(List.of(connection));

        List<String> wrong = new ArrayList<>(upload);
        // indexOf finds the first "secret", which is the value after -ftpPassword, and swaps in a
        // wrong password.
        wrong.set(wrong.indexOf("secret"), "wrong");
        RemoteFSException refused = assertThrows(RemoteFSException.class, () -> console(wrong.toArray(new String[0]), "-uploadAll"));
        assertTrue(refused.getMessage().contains(refusal), refused.getMessage());
        // The refused run must not have made even the album directory on the server.
        assertFalse(new File(home, "album").exists());

        console(upload.toArray(new String[0]), "-uploadAll");
        File remote = new File(home, "album");
        // Each page, slide and thumbnail must reach the server byte for byte.
        for (String f : new String[] {"index.html", "slides/photo1.html", "thumbs/photo1.jpg"}) {
            assertArrayEquals(Files.readAllBytes(new File(album, f).toPath()),
                    Files.readAllBytes(new File(remote, f).toPath()), f);
        }
        // The manifest is uploaded too; the smart upload compares against it to find what changed.
        assertTrue(new File(remote, AlbumManifest.MANIFEST_NAME).exists());

        // A smart upload sends the changed file and the manifest, nothing unchanged
        stored.clear();
        File index = new File(album, "index.html");
        // Appending a marker changes only index.html, so every other file still matches the
        // manifest.
        Files.writeString(index.toPath(), Files.readString(index.toPath()) + "<!-- changed -->");
        console(upload.toArray(new String[0]), "-smartUpload");
        // The exact list also fixes the order: the changed page first, then the manifest, and no
        // other file.
        assertEquals(List.of("album/index.html", "album/" + AlbumManifest.MANIFEST_NAME), stored);
        assertTrue(Files.readString(new File(remote, "index.html").toPath()).endsWith("<!-- changed -->"));
    }

    /** Runs console mode with the options as MileNix.main takes them. */
    private static void console(String[] options, String... more) throws Exception {
        // The mode flag goes after the options, as the last argument.
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of(more));
        Properties props = BeanBinderBase.parseArgsOptions(args.toArray(new String[0]));
        BeanBinderBase.setProperties(Config.getConfig(), props);
        // The constructor runs the whole job: the results are checked as soon as it returns, and
        // its exceptions, such as the refused login, reach the caller.
        new MileNixConsole(props);
    }
}
