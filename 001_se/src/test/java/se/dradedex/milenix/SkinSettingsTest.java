/*
 * The settings jobs of the main window: a skin's own settings GUI (skin.properties mainClass)
 * loaded when the shipped pridalix skin is chosen, its variables put in and read back by name;
 * and the preferences window saved through its OK key into Config and the defaults file.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;

/**
 * One frame is built once and shared by both tests, so each test works on the state the other may
 * have left.
 */
class SkinSettingsTest {

    @TempDir
    static Path dir;

    static MileNixFrame frame;

    @BeforeAll
    static void startMainWindow() throws Exception {
        MiniConfig.getMiniConfig().configDir = dir.resolve("config").toFile();
        Config config = Config.getConfig();
        config.setProgramDirectory("001_se");    // the shipped skins, pridalix among them
        // Skins go into the temp directory, and the shipped skins come from program directory
        // 001_se.
        config.setSkinsDirectory(dir.resolve("skins").toString());
        JavaFXInit.ensureInitialzed();    // as MileNix.main does before it makes the frame
        frame = new MileNixFrame(null);
    }

    @Test
    void skinGuiTakesAndGivesSkinVariables() throws Exception {
        // Choosing a skin loads its GUI in the background, so the loop below waits for it.
        SwingUtilities.invokeAndWait(() -> frame.mainSettingsPanel.setSelectedSkin("pridalix"));
        long end = System.currentTimeMillis() + 60_000;
        // Polls every 100 ms until the skin UI is pridalix.Gui and loading has ended; after 60
        // seconds the assertion fails instead of hanging.
        while (!(frame.getSkinUI() instanceof pridalix.Gui) || frame.mainSettingsPanel.isLoadingSkin()) {
            assertTrue(System.currentTimeMillis() < end, "skin GUI loaded");
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> { });    // the GUI turns ready on the event thread
        Object gui = frame.getSkinUI();
        // The loaded GUI must be placed inside the settings window's skin panel.
        assertTrue(frame.settingsWindow.skinSettingsPanel.isAncestorOf((java.awt.Component) gui));

        frame.engine.setSkinVariables(new HashMap<>(Map.of("mapInSections", "true", "_mapPlacement", "sections",
                "heroMinHeight", "480", "boxShadow", "large")));
        // engine2UI copies the engine's variables into the GUI's controls by name, so "480" turns
        // into the spinner value 480.
        SwingUtilities.invokeAndWait(frame::engine2UI);
        // The controls are private fields of the skin GUI, so they are read by reflection.
        Object pages = field(gui, "skinPanel");
        AbstractButton inSections = (AbstractButton) field(pages, "mapInSections");
        assertTrue(inSections.isSelected());
        assertEquals("Show map in sections", inSections.getText());    // from the skin's texts
        assertEquals(480, ((JSpinner) field(gui, "heroMinHeight")).getValue());

        // Clicking mapInSidebar must clear mapInSections and set _mapPlacement to "sidebar";
        // heroMinHeight and boxShadow must come back unchanged as strings.
        SwingUtilities.invokeAndWait(((AbstractButton) field(pages, "mapInSidebar"))::doClick);
        Map vars = frame.getSkinUIVariables();
        assertEquals("true", vars.get("mapInSidebar"));
        assertEquals("false", vars.get("mapInSections"));
        assertEquals("sidebar", vars.get("_mapPlacement"));
        assertEquals("480", vars.get("heroMinHeight"));
        assertEquals("large", vars.get("boxShadow"));
    }

    @Test
    void preferencesOkSavesConfigAndDefaultsFile() throws Exception {
        JPreferencesWindow prefs = frame.preferencesWindow;
        // Picks a value that differs from the current one, so a save is visible: if the current
        // value is 17, it uses 18, and otherwise 17.
        int recent = Config.getConfig().getRecentProjects() == 17 ? 18 : 17;
        SwingUtilities.invokeAndWait(() -> {
            prefs.recentProjects.setValue(recent);
            // The action bound to Enter on the root pane is the one the OK key triggers, and it is
            // called directly on the event thread.
            prefs.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
                    .actionPerformed(new ActionEvent(prefs, ActionEvent.ACTION_PERFORMED, "ok"));
        });
        assertEquals(recent, Config.getConfig().getRecentProjects());
        File defaults = AlbumProject.defaultProjectFile;
        // The defaults file must lie in the config directory set in startMainWindow and hold the
        // new value as a string.
        assertEquals(MiniConfig.getMiniConfig().configDir, defaults.getParentFile());
        Properties saved = IO.readPropertyFile(defaults);
        assertEquals(String.valueOf(recent), saved.getProperty("recentProjects"));
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses, and
        // setAccessible opens private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
