/*
 * The console job: command-line options as MileNix.main takes them, an album made from a folder
 * of images with the program's default skin; and a folder holding a web page and a web location
 * made with the shipped pridalix skin, whose index links both.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.BeanBinderBase;

class ConsoleAlbumTest {

    @TempDir
    Path dir;

    @Test
    void makesAlbumFromFolder() throws Exception {
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        File photos = dir.resolve("photos").toFile();
        photos.mkdirs();
        Color[] colors = {Color.red, Color.green, Color.blue};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage bi = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 640, 480);
            g.dispose();
            ImageIO.write(bi, "jpg", new File(photos, "photo" + (i + 1) + ".jpg"));
        }
        File out = dir.resolve("album").toFile();

        String[] args = {"-programDirectory", "001_se", "-directory", photos.getPath(),
                "-outputDirectory", out.getPath(), "-skin", "Plain"};
        Properties props = BeanBinderBase.parseArgsOptions(args);
        BeanBinderBase.setProperties(Config.getConfig(), props);
        new MileNixConsole(props);

        String index = Files.readString(new File(out, "index.html").toPath());
        for (int i = 1; i <= 3; i++) {
            assertTrue(index.contains("photo" + i), "index links photo" + i);
        }
        BufferedImage thumb = ImageIO.read(new File(out, "thumbs/photo2.jpg"));
        assertTrue(thumb.getWidth() < 640);
        assertTrue(new File(out, "slides/photo3.html").exists());
    }

    @Test
    void makesWebPageAndWebLocation() throws Exception {
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        Path photos = Files.createDirectories(dir.resolve("site"));
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", photos.resolve("p.jpg").toFile());
        Files.writeString(photos.resolve("about.htt"), "<html><body>About ${title}</body></html>\n");
        Files.writeString(photos.resolve("home.url"), "[InternetShortcut]\r\nURL=http://localhost/home\r\n");
        File out = dir.resolve("site-album").toFile();

        String[] args = {"-programDirectory", "001_se", "-directory", photos.toString(),
                "-outputDirectory", out.getPath(), "-skin", "pridalix"};
        Properties props = BeanBinderBase.parseArgsOptions(args);
        BeanBinderBase.setProperties(Config.getConfig(), props);
        new MileNixConsole(props);

        String index = Files.readString(new File(out, "index.html").toPath());
        assertTrue(index.contains("href=\"about.html\""), index);
        assertTrue(index.contains("href=\"http://localhost/home\""), index);
        assertEquals("<html><body>About about</body></html>\n", Files.readString(new File(out, "about.html").toPath()));
    }
}
