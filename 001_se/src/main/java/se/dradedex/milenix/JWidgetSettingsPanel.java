package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;

/**
 * The widgets page of the album settings: which widgets the widget bar of the published album
 * offers. The choice is kept in the root folder's "widgets" property and marked as a local
 * change, to be passed on when the album is published.
 */
public class JWidgetSettingsPanel extends ControlPanel {

    /** The widgets offered, by their names in the "widgets" property */
    private static final String[] WIDGETS = {"comments", "likes", "share", "fullscreen", "slideshow"};
    private final MileNixContext context;
    private final Map<String, JCheckBox> boxes = new LinkedHashMap<>();
    private boolean loading;

    public JWidgetSettingsPanel(MileNixContext context) {
        this.context = context;
        add(new JLabel(Msg.get("ui.widgetsInfo")));
        for (String widget : WIDGETS) {
            JCheckBox box = new JCheckBox(Msg.get("widget." + widget), true);
            box.addActionListener(e -> store());
            boxes.put(widget, box);
            add("br", box);
        }
        context.getFrame().binder.onRead(this::load);
    }

    private AlbumObject getRoot() {
        MileNixFrame frame = context.getFrame();
        return frame.albumExplorer != null ? frame.albumExplorer.getRootFolder() : null;
    }

    /**
     * Shows the widgets chosen for the current album; all when none were chosen yet.
     */
    private void load() {
        AlbumObject root = getRoot();
        String value = root != null ? (String) root.getProperties().get(AlbumObjectProperties.WIDGETS) : null;
        List<String> chosen = value != null ? Arrays.asList(value.split(",")) : Arrays.asList(WIDGETS);
        loading = true;
        boxes.forEach((widget, box) -> {
            box.setSelected(chosen.contains(widget));
            box.setEnabled(root != null);
        });
        loading = false;
    }

    private void store() {
        AlbumObject root = getRoot();
        if (root == null || loading) {
            return;
        }
        List<String> chosen = new ArrayList<>();
        boxes.forEach((widget, box) -> {
            if (box.isSelected()) {
                chosen.add(widget);
            }
        });
        AlbumObjectProperties props = root.getProperties();
        props.putHidden(AlbumObjectProperties.WIDGETS, String.join(",", chosen));
        props.putHidden(AlbumObjectProperties.WIDGETS_LOCAL_CHANGE, Boolean.TRUE);
        props.save();
    }
}
