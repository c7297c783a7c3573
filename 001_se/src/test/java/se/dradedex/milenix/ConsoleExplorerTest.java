/*
 * Three jobs of the main window: the script console opened from the Tools menu runs a line of
 * BeanShell, JavaScript and Groovy as its evaluate key does, the result printed to its output, and
 * shows a script's syntax error in a dialog; the explorer lists the images of a folder opened as a
 * project and its "group by date" action puts them in a folder per day; the edit view rotates an
 * image as an undoable step and stores the title and caption typed in it, which the album shows.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.milenix.undo.UndoHandler;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.structure.JDateGroupingDialog;
import se.dradedex.util.Orientation;

class ConsoleExplorerTest {

    @TempDir
    static Path dir;

    static MileNixFrame frame;

    @BeforeAll
    static void startMainWindow() throws Exception {
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        Config.getConfig().setProgramDirectory("001_se");
        JavaFXInit.ensureInitialzed();    // as MileNix.main does before it makes the frame
        frame = new MileNixFrame(null);
    }

    @Test
    void consoleRunsScriptsAndShowsSyntaxErrors() throws Exception {
        JConsoleFrame console = frame.console;
        SwingUtilities.invokeAndWait(() -> frame.actions.showConsoleWindowAction.actionPerformed(null));
        assertTrue(console.isShowing());
        Object[][] runs = {
            {ScriptLanguage.BEANSHELL, "String s = \"bsh\"; s + (6 * 7);", "bsh42"},
            {ScriptLanguage.JAVASCRIPT, "[1, 2, 3].map(function (x) { return x * 2 }).join('-') + '/js'", "2-4-6/js"},
            {ScriptLanguage.GROOVY, "[1, 2, 3].collect { it * 2 }.join('-') + '/groovy'", "2-4-6/groovy"}};
        for (Object[] run : runs) {
            SwingUtilities.invokeAndWait(() -> {
                console.languages.setSelectedItem(run[0]);
                console.setText((String) run[1]);
                console.evaluateButton.doClick();
            });
            waitFor(() -> console.output.getText().contains("==> " + run[2]), run[0] + " result in the output");
        }
        // A syntax error is shown in an error dialog; the console goes on running scripts after it
        SwingUtilities.invokeAndWait(() -> console.setText("[1, 2, 3].collect { it * "));
        SwingUtilities.invokeLater(console.evaluateButton::doClick);
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                && text((JDialog) w).contains("javax.script.ScriptException")).peek(w -> dialog.set((JDialog) w)).count() > 0, "error dialog");
        SwingUtilities.invokeAndWait(dialog.get()::dispose);
        SwingUtilities.invokeAndWait(() -> {
            console.setText("6 * 7 + 1");
            console.evaluateButton.doClick();
        });
        waitFor(() -> console.output.getText().contains("==> 43"), "result after the error");
    }

    @Test
    void explorerListsFolderAndGroupsItByDate() throws Exception {
        File album = dir.resolve("album").toFile();
        album.mkdirs();
        String[][] photos = {{"a.jpg", "2023-05-01T12:00"}, {"b.jpg", "2024-07-15T12:00"}, {"c.jpg", "2023-05-01T13:00"}};
        for (String[] p : photos) {
            File f = new File(album, p[0]);
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", f);
            f.setLastModified(LocalDateTime.parse(p[1]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        SwingUtilities.invokeAndWait(() -> frame.initProject(album));
        assertEquals(album, frame.getRoot().getFile());
        // in the engine's default order, by date
        assertEquals(List.of("a.jpg", "c.jpg", "b.jpg"), shown());
        for (Component c : frame.albumExplorer.explorer.getComponents()) {
            assertEquals(Category.image, ((MileNixObject) c).ao.getCategory());
        }

        // Nothing selected: the action takes all the objects shown; OK in its dialog does the work
        SwingUtilities.invokeLater(() -> frame.albumExplorer.groupByDateAction.actionPerformed(null));
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDateGroupingDialog && w.isShowing())
                .peek(w -> dialog.set((JDialog) w)).count() > 0, "date grouping dialog");
        SwingUtilities.invokeAndWait(() -> dialog.get().getRootPane().getDefaultButton().doClick());
        waitFor(() -> shown().equals(List.of("2023-05-01", "2024-07-15")), "explorer shows the day folders");

        AlbumObject root = frame.getRoot();
        assertEquals(List.of("a.jpg", "c.jpg"), names(root.getChild("2023-05-01").getChildren()));
        assertEquals(List.of("b.jpg"), names(root.getChild("2024-07-15").getChildren()));
        assertTrue(new File(album, "2023-05-01/c.jpg").isFile());
        assertTrue(new File(album, "2024-07-15/b.jpg").isFile());
        assertFalse(new File(album, "a.jpg").exists());
    }

    @Test
    void editViewRotatesWithUndoAndSavesTitleAndCaption() throws Exception {
        File album = dir.resolve("edit").toFile();
        album.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "p.jpg"));
        SwingUtilities.invokeAndWait(() -> {
            frame.initProject(album);
            frame.packThis();    // shown as MileNix.main does: the edit view fits the image to its size
            frame.setVisible(true);
        });
        MileNixExplorer ex = frame.albumExplorer;
        AlbumObject ao = frame.getRoot().getChild("p.jpg");
        SwingUtilities.invokeAndWait(() -> {
            ex.explorer.selectionModel.selectSingle(ex.explorer.getMileNixObject(ao));
            ex.editModeAction.actionPerformed(null);
        });
        waitFor(() -> ex.editor.getAO() == ao, "edit view shows the image");    // handed over later

        // Rotating in the edit view is one undo step; the main window's Undo and Redo replay it
        UndoHandler undo = UndoHandler.getInstance();
        SwingUtilities.invokeAndWait(() -> ex.rotateRightAction.actionPerformed(null));
        assertEquals(Orientation.rotate90, ao.getOrientation());
        SwingUtilities.invokeLater(() -> undo.getUndoAction().actionPerformed(null));    // may show a modal error
        waitFor(() -> ao.getOrientation() == Orientation.normal, "rotation undone");
        SwingUtilities.invokeLater(() -> undo.getRedoAction().actionPerformed(null));
        waitFor(() -> ao.getOrientation() == Orientation.rotate90, "rotation redone");

        // Title and caption typed in the edit view are stored when the user goes back to Explore
        SwingUtilities.invokeAndWait(() -> {
            first(ex.editor, JSmartTextField.class).setText("Sunset");    // title is the first field
            first(ex.editor, JSmartTextArea.class).setText("Over the bay");
            ex.explorerAction.actionPerformed(null);
        });
        assertEquals("Sunset", ao.getTitle());
        assertEquals("Over the bay", ao.getComment());

        File out = dir.resolve("edit-out").toFile();
        AlbumBean engine = frame.getEngine();
        engine.setOutputDirectory(out.getPath());
        engine.makeAlbum();
        String slide = Files.readString(new File(out, "slides/p.html").toPath());
        assertTrue(slide.contains("<h2>Sunset</h2>"), slide);
        assertTrue(slide.contains("<p>Over the bay</p>"), slide);
    }

    private static <T extends Component> T first(java.awt.Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof java.awt.Container ? first((java.awt.Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> shown() {
        AtomicReference<List<String>> names = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> names.set(Arrays.stream(frame.albumExplorer.explorer.getComponents())
                    .map(c -> ((MileNixObject) c).ao.getName()).collect(Collectors.toList())));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return names.get();
    }

    private static List<String> names(List<AlbumObject> objects) {
        return objects.stream().map(AlbumObject::getName).collect(Collectors.toList());
    }

    private static String text(Component c) {
        if (c instanceof JTextArea) {
            return ((JTextArea) c).getText();
        }
        String s = "";
        if (c instanceof java.awt.Container) {
            for (Component child : ((java.awt.Container) c).getComponents()) {
                s += text(child);
            }
        }
        return s;
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(100);
        }
    }
}
