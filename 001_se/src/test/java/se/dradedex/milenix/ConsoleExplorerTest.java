/*
 * Three jobs of the main window: the script console opened from the Tools menu runs a line of
 * BeanShell, JavaScript and Groovy as its evaluate key does, the result printed to its output, and
 * shows a script's syntax error in a dialog; the explorer lists the images of a folder opened as a
 * project and its "group by date" action puts them in a folder per day; zoom resizes the tiles;
 * View > Views lists the views shipped in system/views and opens one; the edit view rotates an
 * image as an undoable step, undone and redone by its own Edit menu (Ctrl+Z, Ctrl+Shift+Z), and
 * stores the title and caption typed in it, which the album shows; a duplicated project has its
 * own folder and the album title and makes its own album; signed in to the stand-in of
 * the maker's site, a project's inbox is attached from the Album menu's action and Fetch new
 * objects brings a file put into the inbox into the project's folder; a project saved as another
 * file is clean and uploads to a folder of its own name; an empty image folder is no project;
 * File > Backup projects puts two projects whose folders have the same name into one zip file.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import makersite.MakerSite;
import net.milenix.resty.web.RobustResty;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.explorer.JExplorerPanel;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.structure.JDateGroupingDialog;
import se.dradedex.util.IO;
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
        assertEquals(List.of("a.jpg", "c.jpg", "b.jpg"), shown());
        assertFalse(frame.albumExplorer.pasteFiltersAction.isEnabled(), "paste before any filters were copied");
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

        // Rotating in the edit view is one undo step; the edit view's Edit menu items that the
        // program's undo keys fire replay it
        UndoHandler undo = UndoHandler.getInstance();
        SwingUtilities.invokeAndWait(() -> ex.rotateRightAction.actionPerformed(null));
        assertEquals(Orientation.rotate90, ao.getOrientation());
        JMenuItem undoItem = menuItem((KeyStroke) undo.getUndoAction().getValue(Action.ACCELERATOR_KEY));
        JMenuItem redoItem = menuItem((KeyStroke) undo.getRedoAction().getValue(Action.ACCELERATOR_KEY));
        SwingUtilities.invokeLater(undoItem::doClick);    // may show a modal error
        waitFor(() -> ao.getOrientation() == Orientation.normal, "rotation undone");
        SwingUtilities.invokeLater(redoItem::doClick);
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

    @Test
    void duplicatedProjectHasItsOwnFolderAndTitleAndMakesItsAlbum() throws Exception {
        File trip = dir.resolve("trip").toFile();
        trip.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(trip, "p.jpg"));
        SwingUtilities.invokeAndWait(() -> frame.initProject(trip));
        frame.getRoot().setTitle("Trip title");

        // File > Duplicate project asks for the name; OK takes the suggested one
        SwingUtilities.invokeLater(() -> frame.actions.duplicateProjectAction.actionPerformed(null));
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                && ((JDialog) w).getTitle().equals(Msg.get("ui.duplicateProject"))).peek(w -> dialog.set((JDialog) w)).count() > 0, "name dialog");
        SwingUtilities.invokeAndWait(() -> dialog.get().getRootPane().getDefaultButton().doClick());
        // Opening the copy may first ask to save the changes of the open project: No
        waitFor(() -> {
            Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                    .map(w -> first((JDialog) w, JOptionPane.class))
                    .filter(p -> p != null && p.getOptionType() == JOptionPane.YES_NO_CANCEL_OPTION)
                    .forEach(p -> SwingUtilities.invokeLater(() -> p.setValue(JOptionPane.NO_OPTION)));
            return !frame.getRoot().getFile().equals(trip);
        }, "the copy opened");
        File copy = frame.getRoot().getFile();
        assertEquals(trip.getParentFile(), copy.getParentFile());
        assertEquals(copy, new File(frame.getEngine().getDirectory()));
        assertEquals(List.of("p.jpg"), shown());
        assertEquals("Trip title", frame.getRoot().getTitle());

        File out = dir.resolve("copy-out").toFile();
        frame.getEngine().setOutputDirectory(out.getPath());
        frame.getEngine().makeAlbum();
        assertTrue(new File(out, "slides/p.html").isFile());
        assertTrue(Files.readString(new File(out, "index.html").toPath()).contains("Trip title"));
    }

    @Test
    void projectSavedAsIsCleanAndUploadsToItsOwnFolder() throws Exception {
        File trip = dir.resolve("Trip").toFile();
        trip.mkdirs();
        frame.getEngine().setRemoteDirectory(AccountProfile.VALUE_UNSET);    // as a new project's engine has it
        SwingUtilities.invokeAndWait(() -> {
            frame.initProject(trip);
            frame.saveProject(new File(trip, AlbumProject.PROJECT_FILE_NAME));
            frame.saveProject(new File(trip, "trip2"));    // File > Save project as
        });
        assertFalse(frame.checkProjectSettings(frame.getCleanProjectSettings()), "changed right after saving");
        assertEquals("trip2", IO.readPropertyFile(new File(trip, "trip2.jap")).getProperty("remoteDirectory"));
    }

    @Test
    void emptyImageFolderIsNoProject() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame.settingsWindow.directory.setText("");    // as at first start and after Close project
            frame.initView();
        });
        assertNull(frame.getRoot().getChildren(false), "the working directory taken for the album");
        assertFalse(frame.albumExplorer.albumManager.getProjects().stream()
                .anyMatch(p -> p.getProjectFile().equals(AlbumProject.defaultProjectFile)));
    }

    @Test
    void backsUpProjectsWhoseFoldersHaveTheSameName() throws Exception {
        for (String parent : List.of("home", "work")) {
            File folder = dir.resolve(parent).resolve("Backup").toFile();
            folder.mkdirs();
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder, parent + ".jpg"));
            SwingUtilities.invokeAndWait(() -> {
                frame.initProject(folder);
                frame.saveProject(new File(folder, AlbumProject.PROJECT_FILE_NAME));    // a recent project
            });
        }
        // All recent projects are selected; the backup button asks for the zip file to write
        SwingUtilities.invokeAndWait(() -> frame.actions.backupProjectsAction.actionPerformed(null));
        JBackupFrame backup = (JBackupFrame) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JBackupFrame && w.isShowing()).findFirst().get();
        // Below the list: the progress bar and the button
        JButton button = (JButton) ((java.awt.Container) backup.getContentPane().getComponent(2)).getComponent(1);
        File zip = dir.resolve("backup.zip").toFile();
        SwingUtilities.invokeLater(button::doClick);
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .map(w -> first((JDialog) w, JFileChooser.class)).filter(c -> c != null).peek(chooser::set).count() > 0, "zip file chooser");
        SwingUtilities.invokeAndWait(() -> {
            chooser.get().setSelectedFile(zip);
            chooser.get().approveSelection();
        });
        AtomicReference<JDialog> done = new AtomicReference<>();
        waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                && ((JDialog) w).getTitle().equals(Msg.get("ui.backupProjects"))).peek(w -> done.set((JDialog) w)).count() > 0, "backup message");
        SwingUtilities.invokeAndWait(() -> {
            done.get().dispose();
            backup.dispose();
        });
        try (ZipFile zf = new ZipFile(zip)) {
            List<String> photos = zf.stream().map(e -> e.getName().replaceFirst(".*/", ""))
                    .filter(n -> n.endsWith(".jpg")).collect(Collectors.toList());
            assertTrue(photos.containsAll(List.of("home.jpg", "work.jpg")), photos.toString());
        }
    }

    @Test
    void signsInAndFetchesFromInbox() throws Exception {
        Path site = dir.resolve("site");
        try (MakerSite standIn = new MakerSite(URI.create(System.getProperty("milenix.siteUrl")).getPort(), site, null)) {
            new RobustResty().text(URI.create(MileNixSite.getInstance().getIntegrationUrl() + "signup"),
                    RobustResty.form(Map.of("userName", "anna", "email", "anna@example.com", "password", "pw")));
            SignInManager signIn = SignInManager.getInstance();
            AtomicBoolean followed = new AtomicBoolean();
            SwingUtilities.invokeAndWait(() -> {
                signIn.userName.setText("anna");
                signIn.password.setText("pw");
                signIn.setOnConfirmedSignIn(() -> followed.set(true));
                signIn.signInAction.actionPerformed(null);
            });
            assertTrue(signIn.isSignedIn() && followed.get());
            assertTrue(frame.toolBars.signInOutButton.getText().contains("anna"));
            assertEquals("1048576", AccountManager.getMilenixAccountStatus("anna", "pw").get("quota"));

            File album = dir.resolve("inboxed").toFile();
            album.mkdirs();
            SwingUtilities.invokeAndWait(() -> frame.initProject(album));
            SwingUtilities.invokeLater(() -> frame.actions.attachDetachAction.actionPerformed(null));
            AtomicReference<JDialog> dialog = new AtomicReference<>();
            waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                    && ((JDialog) w).getTitle().contains("anna")).peek(w -> dialog.set((JDialog) w)).count() > 0, "attach confirmation");
            SwingUtilities.invokeAndWait(dialog.get()::dispose);

            // A file that someone sent into the inbox comes into the project folder and leaves the inbox
            Path sent = site.resolve("hosting/anna/.inbox/inboxed/sent.jpg");
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", sent.toFile());
            SwingUtilities.invokeAndWait(() -> frame.actions.fetchNewObjectsAction.actionPerformed(null));
            waitFor(() -> new File(album, "sent.jpg").isFile() && !Files.exists(sent), "fetched from the inbox");
        } finally {
            SwingUtilities.invokeAndWait(() -> SignInManager.getInstance().doSignOut());
        }
    }

    @Test
    void zoomResizesTheTiles() throws Exception {
        File album = dir.resolve("zoom").toFile();
        album.mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(album, "z.jpg"));
        SwingUtilities.invokeAndWait(() -> {
            frame.initProject(album);
            frame.packThis();    // laid out as shown, so the tiles hold their sizes
            frame.setVisible(true);
            frame.validate();
        });
        JExplorerPanel tiles = frame.albumExplorer.explorer;
        AtomicReference<Dimension> before = new AtomicReference<>(), after = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            before.set(tiles.getComponent(0).getPreferredSize());
            tiles.setIconScale(0.5);    // as the zoom slider does
            after.set(tiles.getComponent(0).getPreferredSize());
            tiles.setIconScale(1);
        });
        assertTrue(after.get().width < before.get().width, before.get() + " -> " + after.get());
    }

    @Test
    void viewsMenuListsTheShippedViewsAndOpensOne() throws Exception {
        File album = dir.resolve("views").toFile();
        album.mkdirs();
        for (String day : List.of("2023-05-01T12:00", "2024-07-15T12:00")) {
            File f = new File(album, day.substring(0, 4) + ".jpg");
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", f);
            f.setLastModified(LocalDateTime.parse(day).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        SwingUtilities.invokeAndWait(() -> frame.initProject(album));
        JMenu views = frame.frameMenus.viewMenuViewsSubMenu;
        SwingUtilities.invokeAndWait(() -> views.setSelected(true));    // opening the menu lists the views
        List<String> names = Arrays.stream(views.getMenuComponents()).map(c -> ((JMenuItem) c).getText())
                .collect(Collectors.toList());
        assertTrue(names.containsAll(List.of("Alphabetical", "By date", "By keyword", "By place", "Recently added")), names.toString());
        SwingUtilities.invokeAndWait(() -> {
            views.setSelected(false);
            ((JMenuItem) views.getMenuComponent(names.indexOf("By date"))).doClick();
        });
        waitFor(() -> shown().equals(List.of("2023", "2024")), "the view shows a folder per year");
    }

    /**
     * The item of the menu bar's menus that the key fires.
     */
    private static JMenuItem menuItem(KeyStroke key) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && key.equals(((JMenuItem) c).getAccelerator())) {
                    return (JMenuItem) c;
                }
            }
        }
        return null;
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
