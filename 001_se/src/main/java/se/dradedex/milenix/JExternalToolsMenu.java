package se.dradedex.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * Menu of the external tools: the scripts in the "tools" folders of the user's config folder,
 * of the program folder and of the current skin. Sub folders become sub menus. A chosen tool is run
 * on the current project, with the selected album objects in the variable "selectedObjects".
 * The menu is rebuilt each time it opens, so tools added meanwhile show up. The tool run last is
 * the main window's last tool.
 */
public class JExternalToolsMenu extends JMenu {

    private final MileNixFrame frame;

    public JExternalToolsMenu(MileNixFrame frame) {
        this.frame = frame;
        addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                rebuild();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private void rebuild() {
        removeAll();
        List<File> dirs = new ArrayList<>(List.of(new File(MiniConfig.getMiniConfig().configDir, "tools"),
                new File(Config.getConfig().progDir, "tools")));
        if (frame.engine != null) {
            dirs.add(new File(frame.engine.getSkinDir(), "tools"));
        }
        for (File dir : dirs) {
            JMenu group = new JMenu();
            if (addTools(group, dir)) {
                if (getMenuComponentCount() > 0) {
                    addSeparator();
                }
                for (java.awt.Component c : group.getMenuComponents()) {
                    add(c);
                }
            }
        }
        if (getMenuComponentCount() == 0) {
            JMenuItem none = new JMenuItem(Msg.get("ui.noExternalTools"));
            none.setEnabled(false);
            add(none);
        }
    }

    /**
     * Adds the scripts of a folder to a menu, sub folders as sub menus. True if any was added.
     */
    private boolean addTools(JMenu menu, File dir) {
        File[] files = dir.listFiles(f -> !f.isHidden()
                && (f.isDirectory() || ScriptLanguage.getSupportedExtensions().contains(IO.extensionOf(f).toLowerCase())));
        if (files == null) {
            return false;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                JMenu sub = new JMenu(f.getName());
                if (addTools(sub, f)) {
                    menu.add(sub);
                }
            } else {
                JMenuItem item = new JMenuItem(IO.baseName(f.getName()));
                item.setToolTipText(f.getPath());
                item.addActionListener(e -> {
                    frame.actions.setLastTool(new LambdaAction<>(item.getText(), () -> run(f)));
                    run(f);
                });
                menu.add(item);
            }
        }
        return menu.getMenuComponentCount() > 0;
    }

    private void run(File script) {
        Map<String, Object> vars = new HashMap<>();
        List<AlbumObject> selected = new ArrayList<>();
        frame.albumExplorer.explorer.selectionModel.getSelectedObjects().forEach(jao -> selected.add(jao.ao));
        vars.put("selectedObjects", selected);
        vars.put("window", frame);
        frame.executeScript(script, vars);
    }
}
