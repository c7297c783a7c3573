/*
 * The console job: command-line options as MileNix.main takes them, an album made from a folder
 * of images with the program's default skin, in the order the options or the explorer's ordering
 * of the folder say, with its media RSS feed and the slides and thumbnails it links; unlicensed,
 * an album of more than 24 photos holds 24 and the engine tells of the free version's limit; a
 * folder holding a web page and a web location made with the shipped pridalix skin, whose index
 * links both; and a user's skin without a res folder, whose index shows the icon of a document.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.BeanBinderBase;

class ConsoleAlbumTest {

    @TempDir
    Path dir;
    File photos, out;

    /** Three photos, taken (by their file times) in the order photo2, photo3, photo1 */
    @BeforeEach
    void photos() throws Exception {
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        Config.getConfig().setProgramDirectory("001_se");
        photos = dir.resolve("photos").toFile();
        photos.mkdirs();
        out = dir.resolve("album").toFile();
        Color[] colors = {Color.red, Color.green, Color.blue};
        long[] days = {3, 1, 2};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage bi = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 640, 480);
            g.dispose();
            File f = new File(photos, "photo" + (i + 1) + ".jpg");
            ImageIO.write(bi, "jpg", f);
            f.setLastModified(1_600_000_000_000L + days[i] * 86_400_000L);
        }
    }

    @Test
    void makesAlbumFromFolder() throws Exception {
        // The default ordering is by date
        make();
        assertEquals(List.of("photo2", "photo3", "photo1"), slides("index.html"));
        BufferedImage thumb = ImageIO.read(new File(out, "thumbs/photo2.jpg"));
        assertTrue(thumb.getWidth() < 640);
        List<String> index = links("index.html");
        for (String photo : List.of("photo1", "photo2", "photo3")) {
            assertTrue(index.containsAll(List.of("slides/" + photo + ".html", "thumbs/" + photo + ".jpg")));
            assertTrue(links("slides/" + photo + ".html").contains(photo + ".jpg"));
        }
        assertEquals(List.of("photo2", "photo3", "photo1"), slides("album.rss"));

        make("-imageOrdering", "OrderByName", "-reverseOrder");
        assertEquals(List.of("photo3", "photo2", "photo1"), slides("index.html"));
    }

    @Test
    void makesAlbumInTheExplorersOrder() throws Exception {
        // As the explorer's View > Order by > Name and Reverse order set it on the folder
        AlbumObject folder = new AlbumObjectFactory(new AlbumBean()).createInstance(photos);
        folder.setOrdering(AlbumObject.Ordering.name);
        folder.setReverseOrdering(true);
        make();
        assertEquals(List.of("photo3", "photo2", "photo1"), slides("index.html"));
    }

    @Test
    void freeVersionMakesAtMost24Objects() throws Exception {
        // No licence here (the licence server can't be reached): 25 photos make an album of 24
        for (int i = 4; i <= 25; i++) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "photo" + i + ".jpg"));
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            make();
        } finally {
            System.setErr(stderr);
        }
        assertEquals(24, new File(out, "slides").list((d, name) -> name.endsWith(".html")).length);
        assertTrue(err.toString().contains(Msg.get("ui.sizeLimitExceededInfo", 24)), err.toString());
    }

    private void make(String... options) throws Exception {
        String[] args = Stream.concat(Stream.of("-programDirectory", "001_se", "-directory", photos.getPath(),
                "-outputDirectory", out.getPath(), "-skin", "Plain"), Stream.of(options)).toArray(String[]::new);
        Properties props = BeanBinderBase.parseArgsOptions(args);
        BeanBinderBase.setProperties(Config.getConfig(), props);
        new MileNixConsole(props);
    }

    /** The slides the output file links, in order, each once */
    private List<String> slides(String file) throws Exception {
        Matcher m = Pattern.compile("slides/(photo\\d+)\\.html").matcher(Files.readString(new File(out, file).toPath()));
        return m.results().map(r -> r.group(1)).distinct().toList();
    }

    /** The links of an output page to the album's own files, each checked to exist */
    private List<String> links(String page) throws Exception {
        File f = new File(out, page);
        Matcher m = Pattern.compile("(?:href|src)=\"([^\":]+)\"").matcher(Files.readString(f.toPath()));
        List<String> links = m.results().map(r -> r.group(1)).toList();
        links.forEach(link -> assertTrue(new File(f.getParentFile(), link).isFile(), page + " links " + link));
        return links;
    }

    @Test
    void makesWebPageAndWebLocation() throws Exception {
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

    @Test
    void skinWithoutResFolderShowsTheIconsOfOtherFiles() throws Exception {
        // A user's skin with the Plain skin's templates and style and no res folder
        Path skin = Files.createDirectories(dir.resolve("skins/Bare/styles"));
        for (String file : List.of("index.htt", "slide.htt", "styles/Dark.css")) {
            Files.copy(Path.of("001_se/skins/Plain", file), skin.getParent().resolve(file));
        }
        Files.writeString(skin.getParent().resolve("skin.properties"), "scriptLanguage=beanshell\ndefaultStyle=Dark.css\n");
        Files.writeString(photos.toPath().resolve("doc.pdf"), "%PDF-1.4\n");
        make("-skin", "Bare", "-skinsDirectory", dir.resolve("skins").toString());
        assertTrue(links("index.html").contains("gifs/document.png"));
    }

    @Test
    void siblingFoldersChainTheirSlides() throws Exception {
        // The root's photos chain alone; the slide of folder a leads to the slide of its sibling b
        for (String name : List.of("a", "b")) {
            File folder = new File(photos, name);
            folder.mkdir();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, name + ".jpg"));
        }
        AlbumBean engine = new AlbumBean();
        AlbumObject root = new AlbumObjectFactory(engine).createInstance(photos);
        ChainedObjects chain = new SiblingChainedObjects(root, engine);
        assertNotNull(chain.getNext(root.getChild("photo2.jpg"), false));
        assertEquals(root.getChild("b").getChild("b.jpg"), chain.getNext(root.getChild("a").getChild("a.jpg"), false));
    }

    @Test
    void unreadableCommentsAreNotOverwritten() throws Exception {
        // A comments file in Latin-1, not UTF-8: a new caption fails and the others stay
        File comments = ControlFiles.comments(photos);
        comments.getParentFile().mkdirs();
        byte[] old = "photo1.jpg=Caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(comments.toPath(), old);
        AlbumObject folder = new AlbumObjectFactory(new AlbumBean()).createInstance(photos);
        assertThrows(IOException.class, () -> folder.getChild("photo2.jpg").setComment("Sea"));
        assertArrayEquals(old, Files.readAllBytes(comments.toPath()));
    }
}
