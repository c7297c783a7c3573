/*
 * Lists the objects added within a number of days directly in the view folder, newest first and
 * capped at a maximum count. getTransformer fixes the cutoff time and the cap when it is called.
 * The window is therefore measured from when the transformer is made, not from when it runs. The
 * spinners from getUserInterface update both settings and call settingsChanged.
 */
package net.milenix.views;

import java.awt.FlowLayout;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.Transformer;

/**
 * The objects added to the album in the last days, newest first, at most a set number.
 */
public class RecentlyAddedView extends View {

    private static final long serialVersionUID = 1L;

    private int days = 30;
    private int maxCount = 100;

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public String getName() {
        return Msg.get("view.recentlyAddedFolderName");
    }

    @Override
    public Transformer getTransformer() {
        // The 24L makes the product long. In int even 30 days would overflow: 30 × 86,400,000 =
        // 2,592,000,000 ms. The upper limit of 36500 days comes to about 3.15e12 ms.
        long since = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        int limit = maxCount;
        return (source, target) -> {
            // An object added exactly at the cutoff counts as recent. Sorting by when-added
            // descending comes before limit, so the newest ones are kept when more than limit
            // qualify.
            List<AlbumObject> recent = objectsOf(source).stream()
                    .filter(ao -> ao.getWhenAdded() >= since)
                    .sorted(Comparator.comparingLong(AlbumObject::getWhenAdded).reversed())
                    .limit(limit)
                    .collect(Collectors.toList());
            target.getChildren().addAll(recent);
        };
    }

    @Override
    public JComponent getUserInterface(ViewAlbumObject vao, MileNixExplorer context) {
        // Days range from 1 to 36500 and the count from 1 to 100000, but setDays and setMaxCount
        // themselves check no range.
        JSpinner daysField = new JSpinner(new SpinnerNumberModel(days, 1, 36500, 1));
        JSpinner countField = new JSpinner(new SpinnerNumberModel(maxCount, 1, 100000, 10));
        daysField.addChangeListener(e -> {
            days = (Integer) daysField.getValue();
            settingsChanged(vao);
        });
        countField.addChangeListener(e -> {
            maxCount = (Integer) countField.getValue();
            settingsChanged(vao);
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(Msg.get("view.addedWithinDays")));
        panel.add(daysField);
        panel.add(new JLabel(Msg.get("view.maxCount")));
        panel.add(countField);
        return panel;
    }
}
