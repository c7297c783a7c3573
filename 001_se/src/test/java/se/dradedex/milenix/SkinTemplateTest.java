/*
 * Album making with skins written here: the template language, scripts in each skin language and
 * index paging, run as the console job runs them.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinderBase;

/**
 * The 120-second limit applies to each test method, and several tests run the whole console job
 * more than once.
 */
@Timeout(120)
class SkinTemplateTest {

    @TempDir
    Path dir;
    /**
     * Counts calls to make so that each run gets its own folders: the first call uses photos1 and
     * album1, the second photos2 and album2.
     */
    int runs;

    @BeforeEach
    void config() {
        // TempDir gives each test a fresh folder, so the config directory is reset under it before
        // every test.
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
    }

    /** Writes a skin: pairs of file name and content. */
    private void skin(String name, String... files) throws Exception {
        // Calling this again for the same skin overwrites only the files named and keeps the rest.
        // The second J skin below keeps the index.htt written earlier, and the second G skin keeps
        // its groovy skin.properties.
        Path skinDir = dir.resolve("skins").resolve(name);
        Files.createDirectories(skinDir);
        // Files come in name and content pairs, so an odd count fails at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(skinDir.resolve(files[i]), files[i + 1]);
        }
    }

    /** Makes an album of five images with the skin and returns its output folder. */
    private File make(String skin, String... options) throws Exception {
        // runs is raised before it is used, so the numbering starts at 1.
        File photos = dir.resolve("photos" + ++runs).toFile();
        photos.mkdirs();
        for (int i = 1; i <= 5; i++) {
            // Writes five blank 80x60 JPEGs named p1.jpg to p5.jpg, which become image numbers 1
            // to 5.
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", new File(photos, "p" + i + ".jpg"));
        }
        File out = dir.resolve("album" + runs).toFile();
        List<String> args = new ArrayList<>(List.of("-programDirectory", "001_se", "-skinsDirectory",
                dir.resolve("skins").toString(), "-directory", photos.getPath(), "-outputDirectory", out.getPath(),
                "-skin", skin));
        // Extra options such as -cols and -rows go after the fixed arguments.
        args.addAll(List.of(options));
        Properties props = BeanBinderBase.parseArgsOptions(args.toArray(new String[0]));
        BeanBinderBase.setProperties(Config.getConfig(), props);
        // The tests read the pages as soon as make returns, so the job must be finished when this
        // constructor returns.
        new MileNixConsole(props);
        return out;
    }

    private static String page(File out, String name) throws Exception {
        return Files.readString(new File(out, name).toPath());
    }

    @Test
    void templateLanguage() throws Exception {
        skin("T", "skin.properties", "version=1\n", "index.htt",
                "A:${skinName}|${pageType}|${nosuch}|[${description}]|"
                + "<ja:if exists=\"nosuch\">X</ja:if><ja:if exists=\"indexPage\">I</ja:if>"
                + "<ja:if test=\"cols == 2\">C</ja:if><ja:if test=\"cols == 3\">D</ja:if><ja:if test=\"cols - 2\">N</ja:if>\n"
                + "<% n = 40; %>B:<%= n + 2 %>|${n}\n"
                + "<ja:row>[<ja:col>${imageNum}:${pageType}:${indexPage}:<%= pageType %>;</ja:col>]</ja:row>\n");
        String index = page(make("T", "-cols", "2", "-rows", "3"), "index.html");
        // Undefined names print as written, null ones as nothing; object scope shadows folder scope
        // and falls through to the index page scope.
        assertEquals("A:T|index|${nosuch}|[]|IC\nB:42|40\n"
                + "[1:slide:index.html:slide;2:slide:index.html:slide;]"
                + "[3:slide:index.html:slide;4:slide:index.html:slide;][5:slide:index.html:slide;]\n", index);

        skin("T", "index.htt", "ok\n\n<ja:foo>x</ja:foo>\n");
        ElementException unknown = assertThrows(ElementException.class, () -> make("T"));
        assertTrue(unknown.getMessage().matches(".*ja:foo.*index\\.htt.*line 3"), unknown.getMessage());
        skin("T", "index.htt", "ok\n<ja:if exists=\"x\">\n<ja:row>x</ja:row>\n");
        ElementException missing = assertThrows(ElementException.class, () -> make("T"));
        assertTrue(missing.getMessage().matches("Missing </ja:if>.*index\\.htt.*line 2"), missing.getMessage());
    }

    @Test
    void skinScriptLanguages() throws Exception {
        // Groovy ranges and closures, no init script: the language comes from skin.properties.
        skin("G", "skin.properties", "scriptLanguage=groovy\n",
                "index.htt", "<ja:row><ja:col><%= (1..imageNum).sum() %>,</ja:col></ja:row>");
        // (1..n).sum() gives the running totals 1, 3, 6, 10 and 15. Five columns and one row put
        // all five images on one page.
        assertEquals("1,3,6,10,15,", page(make("G", "-cols", "5", "-rows", "1"), "index.html"));
        // A JavaScript function from init.js, used by the pages.
        skin("J", "init.js", "function twice(x) {\n  return 'js' + x * 2;\n}\n",
                "index.htt", "<ja:row><ja:col><%= twice(imageNum) %>,</ja:col></ja:row>");
        // twice(n) gives 'js' followed by 2n, so image 3 prints js6.
        assertEquals("js2,js4,js6,js8,js10,", page(make("J", "-cols", "5", "-rows", "1"), "index.html"));

        skin("J", "init.js", "var a = 1;\nnoSuchFunction(a);\n");
        se.dradedex.util.ScriptException init = assertThrows(se.dradedex.util.ScriptException.class, () -> make("J"));
        assertTrue(init.getFileName().endsWith("init.js"), init.getFileName());
        assertEquals(2, init.getLineNumber());
        skin("G", "index.htt", "ok\n\n<%= noSuchVariable.size() %>\n");
        javax.script.ScriptException page = assertThrows(javax.script.ScriptException.class, () -> make("G"));
        assertTrue(page.getFileName().endsWith("index.htt"), page.getFileName());
        assertEquals(3, page.getLineNumber());
    }

    @Test
    void indexPaging() throws Exception {
        skin("P", "index.htt", "<ja:if exists=\"previousIndexPage\">prev=${previousIndexPage} </ja:if>"
                + "<ja:if exists=\"nextIndexPage\">next=${nextIndexPage} </ja:if>"
                + "${indexNum}/${totalIndexes}:<ja:row><ja:col>${imageNum} </ja:col></ja:row>");
        // Two images per page gives 3 pages for 5 images: 1 2, then 3 4, then 5.
        File out = make("P", "-cols", "2", "-rows", "1");
        // The first page has no previousIndexPage and the last has no nextIndexPage, so their
        // ja:if blocks print nothing.
        assertEquals("next=index2.html 1/3:1 2 ", page(out, "index.html"));
        assertEquals("prev=index.html next=index3.html 2/3:3 4 ", page(out, "index2.html"));
        assertEquals("prev=index2.html 3/3:5 ", page(out, "index3.html"));
        assertFalse(new File(out, "index4.html").exists());
        // Zero rows: no row limit, one page without paging variables.
        out = make("P", "-cols", "2", "-rows", "0");
        // With no paging, indexNum and totalIndexes are undefined, so they print as written.
        assertEquals("${indexNum}/${totalIndexes}:1 2 3 4 5 ", page(out, "index.html"));
        assertFalse(new File(out, "index2.html").exists());
    }
}
