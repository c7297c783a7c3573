/*
 * Builds the videos page of the album settings: a checkbox for the album's own video settings,
 * then a quality slider, a resolution choice and a table of extra encoder parameters. The
 * constructor translates the annotated labels, sets up the slider, puts the table in a scroll pane
 * and lays the controls out with constraint strings. The nested table converts between a
 * Parameters object and its own name–value rows.
 */
package se.dradedex.milenix;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

import net.milenix.util.Parameters;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JMapTable;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The videos page of the album settings: whether the album has video settings of its own, and
 * then the quality, the size and extra parameters of the video conversion. The settings window
 * binds the fields (by their names) to the engine.
 */
public class JVideoSettingsPanel extends ControlPanel {

    /**
     * Table of the video encoder's extra parameters, names and values.
     */
    public static class JParametersTable extends JMapTable {

        /**
         * Clears first so rows from earlier data don't stay; null leaves the table empty.
         */
        public void setData(Parameters parameters) {
            clear();
            if (parameters != null) {
                putAll(parameters);
            }
        }

        /**
         * Builds a new Parameters from the table's current map on each call, so it reflects the
         * rows as edited.
         */
        public Parameters getData() {
            Parameters parameters = new Parameters();
            parameters.putAll(getMap());
            return parameters;
        }
    }

    @Text("ui.useCustomVideoSettings")
    @ToolTipText("ui.useCustomVideoSettingsToolTip")
    public JCheckBox useCustomVideoSettings = new JCheckBox();
    @Text("ui.videoQuality")
    JLabel videoQualityLabel = new JLabel();
    /**
     * Range 0 to 100, starting at 70.
     */
    public JSlider videoQuality = new JSlider(0, 100, 70);
    @Text("ui.videoResolution")
    JLabel videoResolutionLabel = new JLabel();
    public JComboBox<VideoResolution> videoResolution = new JComboBox<>(VideoResolution.values());
    @Text("ui.videoParameters")
    @ToolTipText("ui.videoParametersToolTip")
    JLabel videoParametersLabel = new JLabel();
    public JParametersTable videoParametersTable = new JParametersTable();
    @Text("ui.videoNotSupported")
    JLabel videoNotSupportedLabel = new JLabel(Icons.small("warning"));

    public JVideoSettingsPanel(MileNixContext context) {
        Msg.maintainTranslated(this);
        // Major ticks every 25 label 0, 25, 50, 75 and 100; minor ticks fall every 5.
        videoQuality.setMajorTickSpacing(25);
        videoQuality.setMinorTickSpacing(5);
        videoQuality.setPaintTicks(true);
        videoQuality.setPaintLabels(true);
        videoParametersTable.setHeaderNames(Msg.get("ui.name"), Msg.get("ui.value"));
        JScrollPane parametersScroller = new JScrollPane(videoParametersTable);
        parametersScroller.setPreferredSize(new Dimension(300, 120));
        // The warning shows only when the configuration reports that video isn't supported.
        videoNotSupportedLabel.setVisible(!Config.getConfig().isVideoSupported());

        add(videoNotSupportedLabel);
        add("br", useCustomVideoSettings);
        add("p label", videoQualityLabel);
        add("tab hfill", videoQuality);
        add("br label", videoResolutionLabel);
        add("tab", videoResolution);
        add("p label vtop", videoParametersLabel);
        add("tab hfill", parametersScroller);
        // Ties the enabled state of the listed labels and controls to the checkbox; the table is
        // listed rather than its scroll pane.
        ComponentUtilities.whenSelectedEnable(useCustomVideoSettings, videoQualityLabel, videoQuality,
                videoResolutionLabel, videoResolution, videoParametersLabel, videoParametersTable);
    }
}
