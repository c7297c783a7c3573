/*
 * Sorts the objects below a view's source into nested year, month and day folders by their camera
 * date. The transformer first builds one flat key per object by joining the formatted levels with
 * "/". It then walks each key's parts to find or make the nested virtual folders, so objects
 * sharing a year reuse one year folder. The depth setting, clamped to 1..3, picks how many levels
 * are used, and the combo box maps its index straight onto it.
 */
package net.milenix.views;

import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;

/**
 * Groups the objects by the date they were taken (or their file date): in year folders, which
 * hold month folders and those day folders, as deep as the depth setting says.
 */
public class DateView extends View {

    private static final long serialVersionUID = 1L;

    /** 1 for years, 2 for years and months, 3 for years, months and days */
    private int depth = 2;

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        // Clamping keeps depth a valid count of patterns and a valid combo index; e.g. 0 becomes 1
        // and 7 becomes 3.
        this.depth = Math.max(1, Math.min(3, depth));
    }

    @Override
    public String getName() {
        return Msg.get("view.dateFolderName");
    }

    @Override
    public Transformer getTransformer() {
        // Captured so a transformer keeps the depth it was made with.
        int levels = depth;
        return (source, target) -> {
            String[] patterns = {"yyyy", "yyyy-MM", "yyyy-MM-dd"};
            TreeMap<String, List<AlbumObject>> groups = new TreeMap<>();
            for (AlbumObject ao : objectsOf(source)) {
                // The camera date is read as epoch milliseconds, and the formatters use the
                // default time zone, so the folder a photo falls in follows the machine's
                // settings.
                Date date = new Date(ao.getCameraDate());
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < levels; i++) {
                    // "/" separates the levels of the key
                    key.append(i > 0 ? "/" : "").append(new SimpleDateFormat(patterns[i]).format(date));
                }
                add(groups, key.toString(), ao);
            }
            // Each level holds the full date prefix, so depth 3 gives the key
            // "2021/2021-03/2021-03-07", walked as folders "2021", then "2021-03", then
            // "2021-03-07". The zero-padded keys come out of the TreeMap in date order.
            for (String key : groups.keySet()) {
                AlbumObject folder = target;
                for (String level : key.split("/")) {
                    folder = folder(folder, level);
                }
                folder.getChildren().addAll(groups.get(key));
            }
        };
    }

    @Override
    public JComponent getUserInterface(ViewAlbumObject vao, MileNixExplorer context) {
        JComboBox<String> levels = new JComboBox<>(new String[] {Msg.get("view.years"), Msg.get("view.months"), Msg.get("view.days")});
        // The index is depth - 1, the inverse of the listener's mapping.
        levels.setSelectedIndex(depth - 1);
        levels.addActionListener(e -> {
            setDepth(levels.getSelectedIndex() + 1);
            settingsChanged(vao);
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(Msg.get("view.groupBy")));
        panel.add(levels);
        return panel;
    }
}
