/*
 * The preview job: a made album is shared by the frame's server based preview on a free port,
 * and its index page and the ping servlet answer over HTTP.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.net.JettyHttpServer;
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
        String[] args = {"-programDirectory", "001_se", "-directory", photos.getPath(),
                "-outputDirectory", album.getPath(), "-skin", "Plain"};
        Properties props = BeanBinderBase.parseArgsOptions(args);
        BeanBinderBase.setProperties(Config.getConfig(), props);
        new MileNixConsole(props);

        JavaFXInit.ensureInitialzed();    // as MileNix.main does before it makes the frame
        MileNixFrame frame = new MileNixFrame(null);
        SwingUtilities.invokeAndWait(() -> frame.initProject(photos));
        PreviewServer server = frame.previewServer;
        server.setHost("127.0.0.1");    // the test's network stays on this machine
        try {
            URL index = frame.prepareServerBasedPreview(new File(album, "index.html"));
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> page = http.send(HttpRequest.newBuilder(index.toURI()).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertEquals(Files.readString(new File(album, "index.html").toPath()), page.body());

            URI ping = URI.create("http://127.0.0.1:" + server.getPort() + JettyHttpServer.PING_SERVLET_URI);
            HttpResponse<String> pong = http.send(HttpRequest.newBuilder(ping).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("OK", pong.body());
        } finally {
            server.stop();
        }
    }
}
