/*
 * The preview job: a made album is shared by the frame's server based preview on a free port,
 * and its index page and the ping servlet answer over HTTP; shares set on the running server ask
 * for the password of a protected share only.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.net.JettyHttpServer;
import se.dradedex.net.Share;
import se.dradedex.util.BeanBinderBase;

class PreviewServerTest {

    @TempDir
    Path dir;

    @Test
    void servesAlbumAndPing() throws Exception {
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        File photos = dir.resolve("photos").toFile();
        photos.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "photo1.jpg"));
        File album = dir.resolve("album").toFile();
        // These are the same options the console uses; the run makes the album that the frame will
        // preview.
        String[] args = {"-programDirectory", "001_se", "-directory", photos.getPath(),
                "-outputDirectory", album.getPath(), "-skin", "Plain"};
        Properties props = BeanBinderBase.parseArgsOptions(args);
        BeanBinderBase.setProperties(Config.getConfig(), props);
        new MileNixConsole(props);

        JavaFXInit.ensureInitialzed();    // as MileNix.main does before it makes the frame
        MileNixFrame frame = new MileNixFrame(null);
        // initProject runs on the event thread, and invokeAndWait blocks until it is done, so
        // previewServer is set before the next line reads it.
        SwingUtilities.invokeAndWait(() -> frame.initProject(photos));
        PreviewServer server = frame.previewServer;
        server.setHost("127.0.0.1");    // the test's network stays on this machine
        try {
            // The returned URL points at index.html on the preview server, which is started here
            // if needed.
            URL index = frame.prepareServerBasedPreview(new File(album, "index.html"));
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(index.toURI()).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The page must come back unchanged, byte for byte equal to the file on disk.
            assertEquals(Files.readString(new File(album, "index.html").toPath()), page.body());

            // The ping path is added to the preview server's own port, and the servlet answers
            // with the plain text "OK".
            URI ping = URI.create("http://127.0.0.1:" + server.getPort() + JettyHttpServer.PING_SERVLET_URI);
            HttpResponse<String> pong = http.send(HttpRequest.newBuilder(ping).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("OK", pong.body());
        } finally {
            server.stop();
        }
    }

    @Test
    void asksForThePasswordOfTheProtectedShareOnly() throws Exception {
        // Each directory gets an index.html whose body is its own name.
        for (String name : new String[] {"private", "open"}) {
            Files.createDirectories(dir.resolve(name));
            Files.writeString(dir.resolve(name).resolve("index.html"), name);
        }
        Share closed = new Share(dir.resolve("private").toString(), "/private", true);
        closed.passwordProtect = true;
        closed.userName = "guest";
        closed.password = "secret";
        JettyHttpServer server = new JettyHttpServer();
        server.setHost("127.0.0.1");
        // Opening a socket on port 0 yields a free port; the try closes it again so Jetty can bind
        // the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            server.setPort(free.getLocalPort());
        }
        server.start();
        try {
            // Shares are set after start, so the running server must apply them without a restart.
            server.setShares(Set.of(closed, new Share(dir.resolve("open").toString(), "/open", true)));
            // Without a login the protected share answers 401; with guest:secret it answers 200,
            // while the open share and the ping servlet need no login at all.
            assertEquals(401, status(server, "/private/index.html", null));
            assertEquals(200, status(server, "/private/index.html", "guest:secret"));
            assertEquals(200, status(server, "/open/index.html", null));
            assertEquals(200, status(server, JettyHttpServer.PING_SERVLET_URI, null));
        } finally {
            server.stop();
        }
    }

    /**
     * Sends a GET and returns only its status code, with the body discarded; a non-null login such
     * as "guest:secret" is sent Base64-encoded as Basic authorization, and null sends no header.
     */
    private static int status(JettyHttpServer server, String path, String login) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path));
        if (login != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
