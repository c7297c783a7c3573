/*
 * The console job: command-line options as MileNix.main takes them, an album made from a folder
 * of images with the program's default skin.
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
}
