/*
 * Builds the settings dialog: a button bar of top-level tabs (general, pages, images, effects,
 * videos, advanced, plus an optional skin tab), each filled with controls that init lays out once
 * and setTexts labels in the current language. Listeners set up in init keep related controls
 * consistent: quality spinners follow the formats in use, licence state gates some options,
 * ticking one include option can tick another, and entering or leaving the skin tab is reported to
 * the frame. The two variant editors show the lists taken from the engine on each settings read,
 * and the preset combo rewrites those lists. setSkinUI swaps a skin-supplied panel into its own
 * tab, then resizes and moves the dialog to fit the screen. renameTab in setTexts only acts on
 * tabs that populateWithDefaultTabs has already added.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.TableColumnModel;

import net.milenix.OutputFormat;
import net.milenix.Variant;
import net.milenix.browser.Browsers;
import net.milenix.browser.WebBrowser;
import net.milenix.component.Group;
import net.milenix.component.JActionComboBox;
import net.milenix.component.RememberedName;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DimensionFormatter;
import se.dradedex.component.Hour;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JDatePatternComboBox;
import se.dradedex.component.JIconTextField;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout2;
import se.dradedex.component.StateMonitor;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.search.SearchSupport;
import se.dradedex.component.search.UITarget;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.milenix.structure.JStructurePanel;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Field initializers run in declaration order, after the JSmartDialog constructor and before the
 * body of this class's constructor. So fields built from other fields depend on that order:
 * directory is read from generalPanel, the video aliases from videosPanel, and the presets from
 * altFormat.
 */
@RememberedName("Settings window")
public class JSettingsWindow extends JSmartDialog implements JComponentHolder {

    /**
     * Holds the skin-supplied panel now shown in skinSettingsPanel, or null when there is none.
     * setSkinUI reads and replaces it while holding skinUIMonitor; the holder field is final, so
     * only its content ever changes.
     */
    class SkinUIIndirection {

        JComponent skinUI;
    }

    /**
     * Accepts a field only when its whole text parses as a decimal int. "12" and "-3" pass; "",
     * "12 " and anything past Integer.MAX_VALUE fail. Swing then keeps focus in the field until
     * the text parses. The cast assumes the verifier is attached only to JTextFields; init puts it
     * on the columns field.
     */
    static class NumericVerifier extends InputVerifier {

        @Override
        public boolean verify(JComponent input) {
            JTextField tf = (JTextField) input;
            try {
                Integer.parseInt(tf.getText());
                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
    }

    /**
     * Preset action that replaces both variant lists with fixed arrays. thumbs and images return
     * this so a preset can be built in one chained expression; both arrays must be set before the
     * action fires, because the loops iterate them directly.
     */
    private class VariantPreset extends AbstractAction {

        Variant[] thVariants, imVariants;

        public VariantPreset(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            //
            // Skip 1x variants in the alternative format when the main
            // output format already is the alternative format
            //
            List<Variant> variants = parent.engine.getThumbVariantList();
            // The list returned by the engine is cleared and refilled in place, and the editor is
            // then told through dataChanged to redraw. The same lists are handed to the editors by
            // the binder's onRead hook in init.
            variants.clear();
            OutputFormat altFormat = OutputFormat.getAlternative();
            for (Variant v : thVariants) {
                // A variant is dropped only when all three hold: its scale is exactly 1, its
                // format is the alternative format, and the main output format is already that
                // format. Example: with the main format set to the alternative, the faster preset
                // keeps no thumbnail variant and only its 0.5x image variant, because a 1x
                // alternative copy would repeat the main output.
                if (v.getScale() != 1 || altFormat != v.getFormat() || outputFormat.getSelectedItem() != altFormat) {
                    variants.add(v);
                }
            }
            thumbVariants.dataChanged();

            variants = parent.engine.getImageVariantList();
            variants.clear();
            for (Variant v : imVariants) {
                if (v.getScale() != 1 || altFormat != v.getFormat() || outputFormat.getSelectedItem() != altFormat) {
                    variants.add(v);
                }
            }
            imageVariants.dataChanged();
        }

        public VariantPreset thumbs(Variant... thVariants) {
            this.thVariants = thVariants;
            return this;
        }

        public VariantPreset images(Variant... imVariants) {
            this.imVariants = imVariants;
            return this;
        }
    }

    /**
     * Both rectangles start at 0,0, so the intersection is simply the smaller width and the
     * smaller height. A preferred 1100x900 on a 1280x800 screen gives 1100x800; a dialog smaller
     * than the screen keeps its own size.
     */
    @Override
    public Dimension getPreferredSize() {
        // Prevent using too much screen real estate on small screens.
        Rectangle win = new Rectangle(super.getPreferredSize());
        Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        return win.intersection(screen).getSize();
    }

    /**
     * Combo editor for the three size boxes. It edits through a DimensionFormatter, so a typed
     * size is turned into the formatter's text form before the combo takes it as the selected
     * item.
     */
    private static class DimensionComboBoxEditor extends BasicComboBoxEditor {

        @Override
        protected JTextField createEditorComponent() {
            JTextField editor = new JFormattedTextField(new DimensionFormatter());
            editor.setColumns(6);
            return editor;
        }

        @Override
        public Object getItem() {
            try {
                JFormattedTextField f = (JFormattedTextField) editor;
                // Round-trips the text through the formatter, stringToValue then valueToString, so
                // the returned item is the formatter's canonical text rather than the raw
                // keystrokes. The cast relies on createEditorComponent having made a
                // JFormattedTextField.
                return f.getFormatter().valueToString(f.getFormatter().stringToValue(editor.getText()));
            } catch (java.text.ParseException ex) {
                // Just ignore it
            } catch (ClassCastException ex) {
            }
            // Reached when the text does not parse or the editor is not a formatted field; the
            // base editor's own item is used instead.
            return super.getItem();
        }
    }
    /**
     * Set here from the shared context while the field initializers run, then replaced by the
     * frame passed to the constructor. Initializers such as new JGeneralSettingsPanel(this)
     * therefore run before that replacement. Listeners read this field each time they fire, so
     * they use the constructor's frame.
     */
    public MileNixFrame parent = MileNixContext.getInstance().getFrame();
    /**
     * Created on the first call to getSkinSettingsBrowser and returned on every later call.
     */
    private JWebBrowser skinSettingsBrowser = null;
    /**
     * Name and value table placed in the Advanced > user variables tab; setTexts sets its headers
     * and limits the width of the name column.
     */
    JMapTable userVariablesTable = new JMapTable();
    /**
     * Top-level tab strip holding every main tab and the optional skin tab. Its change events
     * drive the skin shown/hidden events and the search-field hint counter, and its slack panel
     * hosts the search field and help button.
     */
    JButtonBarPane buttonBarPane = new JButtonBarPane();
    //
    // First general tab
    //
    public JGeneralSettingsPanel generalPanel = new JGeneralSettingsPanel(this);
    /**
     * The same field object as generalPanel.directory, reachable under a shorter name.
     */
    public JTextField directory = generalPanel.directory;
    //
    // Pages tab
    //
    private ControlPanel pagesPanel = new ControlPanel();
    //
    // Images tab
    //
    JTabbedPane imagesPanel = new JTabbedPane();
    private ControlPanel imagesGeneralPanel = new ControlPanel();
    @Text("ui.avifQuality")
    @ToolTipText("ui.qualityPercentToolTip")
    JLabel qualityPercentAVIFLabel = new JLabel();
    @ToolTipText("ui.qualityPercentToolTip")
    JSpinner qualityPercentAVIF = new JSpinner(new SpinnerNumberModel(60, 0, 100, 5));
    @Text("ui.avifSpeed")
    JLabel speedAVIFLabel = new JLabel();
    @ToolTipText("ui.avifSpeedToolTip")
    JSpinner speedAVIF = new JSpinner(new SpinnerNumberModel(4, 1, 10, 1));
    public JImageEffectsPanel imageEffectsPanel = new JImageEffectsPanel(this);
    //
    // Videos panel
    //
    JVideoSettingsPanel videosPanel = new JVideoSettingsPanel(MileNixContext.getInstance());
    /**
     * These three fields are the controls owned by videosPanel, copied into fields here when the
     * dialog is built.
     */
    JSlider videoQuality = videosPanel.videoQuality;
    JComboBox videoResolution = videosPanel.videoResolution;
    JCheckBox useCustomVideoSettings = videosPanel.useCustomVideoSettings;
    //
    // Notes panel
    //
    JTextArea notes = new JSmartTextArea(8,20).spelling();
    @Text("ui.notifyOnLoad")
    JCheckBox notifyNotes = new JCheckBox();
    //
    // Advanced tab
    //
    JTabbedPane advancedPanel = new JTabbedPane();
    private ControlPanel advGeneralPanel = new ControlPanel();
    private ControlPanel advMetadataPanel = new ControlPanel();
    private ControlPanel advNamingPanel = new ControlPanel();
    private ControlPanel widgetsPanel = new JWidgetSettingsPanel(MileNixContext.getInstance());
    private JStructurePanel structurePanel = new JStructurePanel(this);
    private ControlPanel advUserVariablesPanel = new ControlPanel();
    // Notes
    ControlPanel notesPanel = new ControlPanel();
    //
    // Skin-specific settings tab (present only if skin has UI)
    //
    JPanel skinSettingsPanel = new JPanel();
    //
    // Privates
    private Icon bboxIcon = Icons.get("crop-demo");
    /**
     * The last top-level tab seen by the button-bar listener in init. Comparing it with the new
     * selection is how leaving or entering the skin tab is detected.
     */
    private Component currentPanel;
    final SkinUIIndirection skinUIHolder = new SkinUIIndirection();
    //
    // General Pages panel
    //
    JLabel creditTextLabel = new JLabel();
    /**
     * Choices come from AlbumBean.CreditText. The combo is disabled while excludeBacklinks is
     * ticked, through whenSelectedDisable in init.
     */
    JComboBox creditText = new JComboBox<>(AlbumBean.CreditText.values());
    //
    // Images
    //
    JCheckBox copyOriginals = new JCheckBox();
    @Text("ui.directoryChaining")
    @ToolTipText("ui.chainDirectoriesToolTip")
    JLabel directoryChainingLabel = new JLabel();
    @ToolTipText("ui.chainDirectoriesToolTip")
    JComboBox directoryChaining = new JComboBox<>(DirectoryChaining.values());
    //
    // Pages tab
    //
    JCheckBox slides = new JCheckBox();
    JCheckBox excludeBacklinks = new JCheckBox();
    JLabel homepageAddressLabel = new JLabel();
    JBackgroundTextField homepageAddress = new JBackgroundTextField(27);
    JLabel homepageLinkTextLabel = new JLabel();
    JTextField homepageLinkText = new JSmartTextField(27).spelling();
    //
    // Image bounds
    //
    ControlPanel imageBoundsPanel = new ControlPanel();
    JLabel thumbSizeLabel = new JLabel();
    /**
     * Each list of suggested sizes ends with "...". SmartComboBoxModel turns that entry into an
     * empty selection so the user can type a custom size. init makes all three boxes editable and
     * installs that model and the dimension editor.
     */
    JComboBox thumbSize = new JWiderComboBox(new String[]{"400x400", "240x240", "180x180", "160x160", "124x124", "..."});
    JLabel folderThumbSizeLabel = new JLabel();
    JComboBox folderThumbSize = new JWiderComboBox(new String[]{"400x400", "240x240", "180x180", "160x160", "124x124", "..."});
    JLabel imageSizeLabel = new JLabel();
    JComboBox imageSize = new JWiderComboBox(new String[]{"2000x2000", "1500x1500", "1200x1200", "1024x1024", "800x800", "720x720", "640x640", "..."});
    JCheckBox processFolderThumbs = new JCheckBox();
    //
    // Advanced
    //
    JCheckBox hiDPIThumbs = new JCheckBox();
    JCheckBox hiDPIImages = new JCheckBox();
    //
    // Variants editor
    //
    @Text("ui.variants")
    @se.dradedex.util.annotations.Icon("16x16/add-variant-2.svg")
    JLabel variantsTabTitleLabel = new JLabel();
    /**
     * The no-support notice goes to the north of this border layout and the variants panel fills
     * the centre; init disables the notice label.
     */
    ControlPanel variantsTab = new ControlPanel(new BorderLayout());
    ControlPanel variantsPanel = new ControlPanel();
    @Text("ui.noVariantSupport")
    @se.dradedex.util.annotations.Icon("24x24/information.svg")
    JLabel noVariantSupportLabel = new JLabel();

    /**
     * Both variant editors show the engine lists given by the binder's onRead hook, and their
     * table model and active/webp properties feed the listeners set up in init.
     */
    JVariantsEditor imageVariants = new JVariantsEditor();
    JVariantsEditor thumbVariants = new JVariantsEditor();

    @Text("ui.presetsMenu")
    JLabel variantPresetsLabel = new JLabel();

    /**
     * Declared before variantPresets because field initializers run from top to bottom; the preset
     * variants below are built from this value while the fields are initialised.
     */
    private final OutputFormat altFormat = OutputFormat.getAlternative();
    /**
     * The first entry is a no-op "<select>" placeholder, the second clears both lists, and the
     * last four presets raise the top scale step by step: 1x, then 1.5x, then 2x, then 3x images.
     * The lambdas and presets read parent when chosen, so they act on the frame set by the
     * constructor.
     */
    JComboBox variantPresets = new JActionComboBox(
            new LambdaAction<>("<" + Msg.get("select") + ">", ae -> {
            }), new LambdaAction<>(Msg.get("variantPreset.clear"), ae -> {
                // Empties both lists without VariantPreset's 1x filter, then refreshes both
                // editors so the tables and their listeners see the change.
                parent.engine.getThumbVariantList().clear();
                parent.engine.getImageVariantList().clear();
                thumbVariants.dataChanged();
                imageVariants.dataChanged();
            }),
            new VariantPreset(Msg.get("variantPreset.faster"))
                    .thumbs(new Variant(1, altFormat))
                    .images(new Variant(1, altFormat), new Variant(0.5f, altFormat)),
            new VariantPreset(Msg.get("variantPreset.quality1"))
                    .thumbs(new Variant(1.5f, altFormat), new Variant(1, altFormat))
                    .images(new Variant(1.5f, altFormat), new Variant(1, altFormat), new Variant(0.5f, altFormat)),
            new VariantPreset(Msg.get("variantPreset.quality2"))
                    .thumbs(new Variant(2, altFormat), new Variant(1, altFormat))
                    .images(new Variant(2, altFormat), new Variant(1, altFormat), new Variant(0.5f, altFormat)),
            new VariantPreset(Msg.get("variantPreset.quality3"))
                    .thumbs(new Variant(2, altFormat), new Variant(1, altFormat))
                    .images(new Variant(3, altFormat), new Variant(2, altFormat), new Variant(1, altFormat), new Variant(0.5f, altFormat))
    );
    JLabel imageVariantsLabel = new JLabel();
    JLabel thumbVariantsLabel = new JLabel();
    //
    // Scaling panel
    //
    @Text("ui.includeTypes")
    @ToolTipText("ui.includeTypesToolTip")
    ControlPanel includeTypesPanel = new ControlPanel();
    @Text("ui.scaling")
    ControlPanel scalingPanel = new ControlPanel();
    @Text("ui.output")
    ControlPanel outputPanel = new ControlPanel();
    //
    // Image advanced panel
    //
    @Text("ui.copyrightEmbeddingPanel")
    ControlPanel copyrightEmbeddingPanel = new ControlPanel();
    @Text("edit.creator")
    @ToolTipText("edit.creatorToolTip")
    private JLabel creatorLabel = new JLabel();
    @ToolTipText("edit.creatorToolTip")
    JTextField creator = new JSmartTextField(20).spelling();
    @Text("edit.rights")
    @ToolTipText("edit.rightsToolTip")
    private JLabel rightsLabel = new JLabel();
    @ToolTipText("edit.rightsToolTip")
    JTextField rights = new JSmartTextField(20).spelling();
    @Text("edit.rightsURL")
    private JLabel rightsURLLabel = new JLabel();
    JTextField rightsURL = new JSmartTextField(20);
    @Text("ui.overrideExisting")
    JCheckBox overrideExistingCopyright = new JCheckBox();

    //
    // Pages panel
    //
    ControlPanel thumbnailLayoutPanel = new ControlPanel();
    ControlPanel imagesAdvancedPanel = new ControlPanel();
    JLabel imageBackgroundColorLabel = new JLabel();
    JColorSelector imageBackgroundColor = new JColorSelector(new JTextField(6));
    //
    // Images
    //
    JCheckBox superimposeFilmIcon = new JCheckBox();
    JLabel colsLabel = new JLabel();
    JTextField cols = new JSmartTextField(4);
    JLabel rowsLabel = new JLabel();
    JTextField rows = new JSmartTextField(4);
    ControlPanel imageOrderingPanel = new ControlPanel();
    ControlPanel homepageLinkingPanel = new ControlPanel();
    ControlPanel creditLinksPanel = new ControlPanel();
    JComboBox imageOrdering = new JComboBox<>();
    JCheckBox reverseOrder = new JCheckBox();
    JCheckBox directoriesFirst = new JCheckBox();
    @Text("ui.imageOrderingToolTip")
    @se.dradedex.util.annotations.Icon("16x16/lightbulb.svg")
    JLabel imageOrderingTip = new JLabel();
    @Text("ui.includeThumbnails")
    JCheckBox makeThumbs = new JCheckBox("", true);
    @Text("ui.includeScaledImages")
    JCheckBox makeImages = new JCheckBox("", true);
    @Text("ui.includeOriginals")
    JCheckBox includeOriginals = new JCheckBox();
    @Text("ui.jpegQuality")
    @ToolTipText("ui.qualityPercentToolTip")
    JLabel qualityPercentLabel = new JLabel();
    @Text("ui.webpQuality")
    @ToolTipText("ui.qualityPercentToolTip")
    JLabel qualityPercentWebPLabel = new JLabel();
    @ToolTipText("ui.qualityPercentToolTip")
    JSpinner qualityPercent = new JSpinner(new SpinnerNumberModel(75, 0, 100, 5));
    @ToolTipText("ui.qualityPercentToolTip")
    JSpinner qualityPercentWebP = new JSpinner(new SpinnerNumberModel(60, 0, 100, 5));

    /**
     * The two warning labels are shown by the quality monitors in init once JPEG quality goes
     * above 90 or WebP quality goes above 80; their tooltips are set in setTexts.
     */
    private JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    private JLabel webPQualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));
    //
    // Advanced Scaling
    //
    JLabel sharpenPercentLabel = new JLabel();
    JSpinner sharpenPercent = new JSpinner(new SpinnerNumberModel(50, 0, 100, 5));
    //
    // Images Advanced
    //
    JCheckBox forceProcessing = new JCheckBox();
    JCheckBox forceJPEGThumbs = new JCheckBox();
    JCheckBox forceJPEGImages = new JCheckBox();

    @Text("ui.imageFormat")
    JLabel outputFormatLabel = new JLabel();
    /**
     * Offers only OutputFormat.availableValues(). Changes to it update the WebP warning, the
     * force-writing labels and the enabled quality controls, through three separate monitors in
     * init.
     */
    JComboBox<OutputFormat> outputFormat = new JComboBox<>(OutputFormat.availableValues());
    @ToolTipText("ui.webpWarning")
    JLabel webpWarning = new JSilentLabel(Icons.small("warning-1"));

    @Text("ui.webpWarning")
    JLabel webpWarningLabel = new JLabel(Icons.small("warning-1"));

    JCheckBox disableColorSubsampling = new JCheckBox();
    //
    // Scaling panel
    //
    @Text("ui.type")
    JLabel scalingMethodLabel = new JLabel();
    /**
     * Filled in setTexts from ImageScaler.getScalerNames(). The third entry enables the custom
     * scaling type controls.
     */
    JComboBox scalingMethod = new JComboBox<>();
    @Text("opt.custom")
    JLabel smoothScalingTypeLabel = new JLabel();
    JComboBox smoothScalingType = new JComboBox<>(CustomScaler.Type.values());
    //
    // Advanced
    //
    JCheckBox acceleratedScaling = new JCheckBox();
    JCheckBox keepMetaData = new JCheckBox();
    JCheckBox keepXmpData = new JCheckBox();
    JCheckBox mediaRSS = new JCheckBox();
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox generateJSON = new JCheckBox();

    //
    // Metadata panel
    //
    @Title("ui.sources")
    ControlPanel metadataSourcesPanel = new ControlPanel();
    ControlPanel commentSourcesPanel = new ControlPanel();
    @Text("ui.textFileComment")
    JCheckBox readMileNixMetaData = new JCheckBox();
    JCheckBox readXmp = new JCheckBox();
    JCheckBox jpegComment = new JCheckBox();
    JCheckBox iptcCaption = new JCheckBox();
    JCheckBox exifUserComment = new JCheckBox();
    JCheckBox exifImageDescription = new JCheckBox();
    /**
     * Editable pattern box; updateDateExample formats the current time with its editor text on
     * every edit and on each language change.
     */
    JDatePatternComboBox dateFormat = new JDatePatternComboBox();

    JLabel dateFormatLabel = new JLabel();
    @Text("ui.dateAndTimePatterns")
    JLinkLabel dateAndTimePatternsLink = new JLinkLabel("http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html", "");
    JTextField indexPageName = new JTextField(20);
    JLabel indexPageNameLabel = new JLabel();
    JLabel titleSourceLabel = new JLabel();
    JComboBox titleSource = new JComboBox<>(TitleSource.values());
    JCheckBox metaData = new JCheckBox();
    JCheckBox updatedDirsOnly = new JCheckBox();
    JCheckBox excludeByDefault = new JCheckBox();
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox useInternalLinking = new JCheckBox();
    @Text("ui.views")
    ControlPanel viewsPanel = new ControlPanel();
    @Text("view.includeHiddenObjects")
    JCheckBox includeHiddenObjectsInViews = new JCheckBox();
    JCheckBox useThumbForFolderIcon = new JCheckBox();
    JLabel dateExampleLabel = new JLabel();
    JTextField pageExtension = new JTextField(20);
    JLabel pageExtensionLabel = new JLabel();
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox removeDiacritics = new JCheckBox();
    @Text("ui.compatibility")
    ControlPanel advNamingCompatibilityPanel = new ControlPanel();

    //
    // General advanced tab
    //
    JLabel encodingLabel = new JLabel();
    /**
     * Lists the charset names from Msg; init makes it editable so a name not in the list can be
     * typed.
     */
    JComboBox textEncoding = new JComboBox<>(Msg.getCharsetNames());
    JCheckBox writeUTF8 = new JCheckBox();
    JScrollPane userVariablesScrollPane = new JScrollPane();
    JLabel ignorePatternLabel = new JLabel();
    JTextField ignorePattern = new JSmartTextField(16);
    //
    // Widgets panel
    //
    JCheckBox widgetInjection = new JCheckBox();
    private PropertyChangeListener changeListener;

    /**
     * The reload action is bound on the content pane with WHEN_IN_FOCUSED_WINDOW, so it fires
     * whichever control inside the dialog has focus. getMenuShortcutKeyMaskEx gives Ctrl on most
     * platforms and Cmd on macOS.
     */
    JSettingsWindow(MileNixFrame frame) {
        super(frame);

        // Replaces the frame the field initializer took from the context; parent.actions on the
        // next lines and all listeners from init read this value.
        parent = frame;

        init();

        //
        // Register Ctrl-R (Cmd-R for Mac) to reload skin
        //
        ((JComponent) getContentPane()).registerKeyboardAction(
                parent.actions.reloadSkinAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        new LicensedOnlyMask(this);
    }

    /**
     * Shows or hides as usual. On each show while the licence is not valid, the free-version
     * dialog is queued with invokeLater instead of being opened inside this call. Hiding never
     * triggers it.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (visible && !MileNixContext.getInstance().getLicenseManager().isLicenseValid()) {
            SwingUtilities.invokeLater(() -> {
                FreeVersionDialogs fd = new FreeVersionDialogs(parent.context);
                fd.showOnSettings();
            });
        }
    }

    /**
     * Builds the example line from the pattern in the date box. Empty text uses SimpleDateFormat's
     * default pattern for the locale, and a pattern that SimpleDateFormat rejects leaves the date
     * part empty, so the label reads just the translated "Example: ".
     */
    private void updateDateExample() {
        String dateString = "";
        try {
            DateFormat formatter;
            if (dateFormat.getEditorComponent().getText().length() > 0) {
                formatter = new SimpleDateFormat(dateFormat.getEditorComponent().getText());
            } else {
                formatter = new SimpleDateFormat();
            }
            dateString = formatter.format(new Date());
        } catch (IllegalArgumentException e) {
        }
        dateExampleLabel.setText(Msg.get("ui.example") + ": " + dateString);
    }

    private static void makeSmaller(JComponent comp) {
        // Two points smaller but never below 10. A 13pt font becomes 11pt, an 11pt font becomes 10
        // rather than 9, and a 10pt font stays 10.
        float size = comp.getFont().getSize2D() - 2;
        if (size < 10) {
            size = 10;
        }
        comp.setFont(comp.getFont().deriveFont(size));
    }

    /**
     * Enum identity comparison against the main format and against every row of both variant
     * tables; one matching variant is enough.
     */
    boolean isUsingFormat(OutputFormat format) {
        // True if the main output format or any thumbnail/image variant uses the given format
        return outputFormat.getSelectedItem() == format
                || thumbVariants.getModel().getVariants().stream().anyMatch(v -> v.getFormat() == format)
                || imageVariants.getModel().getVariants().stream().anyMatch(v -> v.getFormat() == format);
    }

    /**
     * Enables each format's quality controls only while that format is in use. Example: main JPEG
     * plus one WebP thumbnail variant enables the JPEG and WebP spinners and their labels, and
     * disables all four AVIF controls. Runs whenever the main format or either variant table
     * changes.
     */
    private void disableIrrelevantComponents() {
        boolean usingJPEG = isUsingFormat(OutputFormat.JPEG);
        boolean usingAVIF = isUsingFormat(OutputFormat.AVIF);
        boolean usingWEBP = isUsingFormat(OutputFormat.WEBP);

        qualityPercentLabel.setEnabled(usingJPEG);
        qualityPercent.setEnabled(usingJPEG);

        qualityPercentAVIFLabel.setEnabled(usingAVIF);
        qualityPercentAVIF.setEnabled(usingAVIF);
        speedAVIFLabel.setEnabled(usingAVIF);
        speedAVIF.setEnabled(usingAVIF);

        qualityPercentWebPLabel.setEnabled(usingWEBP);
        qualityPercentWebP.setEnabled(usingWEBP);
    }

    //
    // Initialize components
    //
    private void init() {
        Msg.maintainTranslated(this);

        //
        // Labels
        //
        colsLabel.setLabelFor(cols);
        thumbSizeLabel.setLabelFor(thumbSize);
        folderThumbSizeLabel.setLabelFor(folderThumbSize);
        imageSizeLabel.setLabelFor(imageSize);
        // Only the columns field gets the numeric verifier.
        cols.setInputVerifier(new NumericVerifier());

        // On every language change the date box's background hint becomes the default pattern for
        // the new locale, and the example is rebuilt in the new language.
        Config.getConfig().bind("language", pce -> {
            dateFormat.getEditorComponent().setBackgroundText(new SimpleDateFormat().toPattern());
            updateDateExample();
        });

        dateFormat.getEditorComponent().onChange(de -> {
            updateDateExample();
        });

        //
        // Dimension editors
        //
        imageSize.setEditable(true);
        // Each wrapper is built from the combo's current model before setModel replaces it, so it
        // wraps the model that already holds the suggested sizes. Doing it the other way round
        // would wrap the wrapper.
        imageSize.setModel(new SmartComboBoxModel(imageSize));
        imageSize.setEditor(new DimensionComboBoxEditor());
        folderThumbSize.setEditable(true);
        folderThumbSize.setModel(new SmartComboBoxModel(folderThumbSize));
        folderThumbSize.setEditor(new DimensionComboBoxEditor());
        thumbSize.setEditable(true);
        thumbSize.setModel(new SmartComboBoxModel(thumbSize));
        thumbSize.setEditor(new DimensionComboBoxEditor());

        ListCellRenderer renderer = outputFormat.getRenderer();
        // Wraps the renderer the combo had before, adding a translated "recommended" suffix to the
        // AVIF entry and setting each entry's tooltip from the format itself.
        outputFormat.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
            JLabel label = (JLabel) renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == OutputFormat.AVIF) {
                label.setText(label.getText() + " (" + Msg.get("ui.recommended") + ")");
            }
            label.setToolTipText(value.getToolTipText());

            return label;
        });

        StateMonitor.monitoring(outputFormat).onChange(c -> {
            webpWarning.setVisible(OutputFormat.WEBP == outputFormat.getSelectedItem());
        });

        webpWarningLabel.setVisible(false);

        rowsLabel.setLabelFor(rows);

        // Ticking includeOriginals forces copyOriginals on; unticking it leaves copyOriginals as
        // it is.
        includeOriginals.addActionListener((ActionEvent e) -> {
            if (includeOriginals.isSelected()) {
                copyOriginals.setSelected(true);
            }
        });

        // The warning appears only when the box is ticked, not when it is cleared.
        keepMetaData.addActionListener((ActionEvent e) -> {
            if (keepMetaData.isSelected()) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                        Msg.get("ui.keepMetaDataWarning"),
                        Msg.get("ui.keepMetaDataInfo"),
                        JOptionPane.WARNING_MESSAGE);
            }
        });
        // The information dialog appears only when the box is ticked, not when it is cleared.
        excludeBacklinks.addActionListener((ActionEvent e) -> {
            if (excludeBacklinks.isSelected()) {
                JOptionPane.showMessageDialog(JSettingsWindow.this,
                        Msg.get("ui.excludeBacklinksInfo"),
                        Msg.get("ui.excludeBacklinks"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });
        if (Platform.isMac()) {
            pagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        // Index 2 is the third name added from ImageScaler.getScalerNames in setTexts, so the
        // custom type combo and its label are enabled only when that entry is selected. Changing
        // the order of those names changes which entry enables them.
        new StateMonitor(scalingMethod) {

            @Override
            public void onChange() {
                // Index 2 is the custom scaler
                boolean custom = scalingMethod.getSelectedIndex() == 2;
                smoothScalingTypeLabel.setEnabled(custom);
                smoothScalingType.setEnabled(custom);
            }
        }.done();

        ComponentUtilities.whenSelectedEnable(makeImages, imageSizeLabel, imageSize, imageVariantsLabel, imageVariants);
        ComponentUtilities.whenSelectedDisable(excludeBacklinks, creditText);
        ComponentUtilities.whenSelectedEnable(processFolderThumbs, folderThumbSizeLabel, folderThumbSize);
        //
        // General Pages panel controls
        //
        pagesPanel.add("br", slides);
        //
        // Advanced page panel
        //
        thumbnailLayoutPanel.add(colsLabel);
        thumbnailLayoutPanel.add(cols);
        thumbnailLayoutPanel.add(Box.createHorizontalStrut(8));
        thumbnailLayoutPanel.add(rowsLabel);
        thumbnailLayoutPanel.add(rows);

        imageOrderingPanel.add("", imageOrdering);
        imageOrderingPanel.add("", reverseOrder);
        imageOrderingPanel.add("", directoriesFirst);

        imageOrderingPanel.add("br", imageOrderingTip);

        makeSmaller(imageOrderingTip);

        pagesPanel.add("br", thumbnailLayoutPanel);
        pagesPanel.add("p", imageOrderingPanel);

        homepageLinkingPanel.add("label", homepageAddressLabel);
        homepageLinkingPanel.add("tab", homepageAddress);
        homepageLinkingPanel.add("br label", homepageLinkTextLabel);
        homepageLinkingPanel.add("tab", homepageLinkText);

        pagesPanel.add("p", homepageLinkingPanel);

        creditLinksPanel.add(excludeBacklinks);
        creditLinksPanel.add("br label", creditTextLabel);
        creditLinksPanel.add("tab hfill", creditText);

        pagesPanel.add("p", creditLinksPanel);

        //
        // Images
        //
        if (Platform.isMac()) {
            imagesGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        // Add listeners to monitor quality values and
        // display warnings when settings large sizes

        StateMonitor.monitoring(qualityPercent).onChange(c -> {
            // JPEG quality above 90 shows the size warning: 90 keeps it hidden and 95 shows it,
            // since the spinner moves in steps of 5.
            qualityPercentWarning.setVisible(((Integer) qualityPercent.getValue()) > 90);
        });

        StateMonitor.monitoring(qualityPercentWebP).onChange(c -> {
            // WebP uses a lower threshold: 85 or more shows the warning.
            webPQualityPercentWarning.setVisible(((Integer) qualityPercentWebP.getValue()) > 80);
        });

        includeTypesPanel.add(makeThumbs);
        includeTypesPanel.add(makeImages);
        includeTypesPanel.add(includeOriginals);

        // Wrap UI in a river layout panel
        JPanel imagesGeneralWrappingPanel = new JPanel(new RiverLayout2());
        imagesGeneralWrappingPanel.add("br hfill", includeTypesPanel);
        // Thumbnails are always produced, so their box stays disabled in whatever state the
        // settings give it.
        makeThumbs.setEnabled(false); // thumbnails are always included
        // Together with the next monitor this keeps at least one of scaled images and originals
        // selected. Clearing makeImages ticks includeOriginals, and clearing includeOriginals
        // ticks makeImages, so both can never be off at once.
        StateMonitor.monitoring(makeImages).onChange(c -> {
            if (!makeImages.isSelected()) {
                includeOriginals.setSelected(true);
            }
        });
        StateMonitor.monitoring(includeOriginals).onChange(c -> {
            if (!includeOriginals.isSelected()) {
                makeImages.setSelected(true);
            }
        });

        imageBoundsPanel.add(Group.vertically(thumbSizeLabel, thumbSize));
        imageBoundsPanel.add(Group.vertically(folderThumbSizeLabel, folderThumbSize));
        imageBoundsPanel.add(Group.vertically(imageSizeLabel, imageSize));

        imageBoundsPanel.add("", new JLabel(bboxIcon));
        imageBoundsPanel.add("br", processFolderThumbs);

        imagesGeneralWrappingPanel.add("p hfill", imageBoundsPanel);

        scalingPanel.add(scalingMethodLabel);
        scalingPanel.add(scalingMethod);
        scalingPanel.add(new JLabel("-"));
        scalingPanel.add(smoothScalingType);
        scalingPanel.add(Box.createHorizontalStrut(10));
        scalingPanel.add(sharpenPercentLabel);

        scalingPanel.add(Group.horizontally(sharpenPercent, new JLabel("% ")));

        imagesGeneralWrappingPanel.add("p hfill", scalingPanel);

        outputPanel.add("vcenter", outputFormatLabel);
        outputPanel.add(outputFormat);
        outputPanel.add(webpWarning);
        outputPanel.add(Box.createHorizontalStrut(8));
        outputPanel.add("tab", qualityPercentLabel);
        outputPanel.add("tab", Group.horizontally(qualityPercent, new JLabel("% ")));
        outputPanel.add(qualityPercentWarning);

        outputPanel.add("br", Box.createHorizontalGlue());

        outputPanel.add("tab", qualityPercentAVIFLabel);
        outputPanel.add("tab", Group.horizontally(qualityPercentAVIF, new JLabel("% ")));

        outputPanel.add("br", Box.createHorizontalGlue());

        outputPanel.add("tab", speedAVIFLabel);
        outputPanel.add("tab", speedAVIF);

        outputPanel.add("br", Box.createHorizontalGlue());

        outputPanel.add("tab", qualityPercentWebPLabel);
        outputPanel.add("tab", Group.horizontally(qualityPercentWebP, new JLabel("% ")));
        outputPanel.add(webPQualityPercentWarning);

        imagesGeneralWrappingPanel.add("p hfill", outputPanel);

        imagesGeneralPanel.add(imagesGeneralWrappingPanel);

        noVariantSupportLabel.setEnabled(false);

        variantsPanel.add("p", variantPresetsLabel);
        variantsPanel.add(variantPresets);
        variantsPanel.add("p", Group.vertically(thumbVariantsLabel, thumbVariants));
        variantsPanel.add(Group.vertically(imageVariantsLabel, imageVariants));

        variantsPanel.add("br", webpWarningLabel);

        // Each time the binder reads settings, the editors are pointed at the engine's current
        // variant lists, so they follow a newly loaded project.
        parent.binder.onRead(() -> {
            thumbVariants.setData(parent.engine.getThumbVariantList());
            imageVariants.setData(parent.engine.getImageVariantList());
        });

        variantsTab.add(noVariantSupportLabel, BorderLayout.NORTH);
        variantsTab.add(variantsPanel);

        imagesAdvancedPanel.add("br", forceProcessing);
        imagesAdvancedPanel.add("br", forceJPEGThumbs);
        imagesAdvancedPanel.add("br", forceJPEGImages);

        imagesAdvancedPanel.add("br", hiDPIThumbs);
        imagesAdvancedPanel.add("br", hiDPIImages);
        imagesAdvancedPanel.add("br", disableColorSubsampling);
        imagesAdvancedPanel.add("br", acceleratedScaling);
        imagesAdvancedPanel.add("br", superimposeFilmIcon);
        imagesAdvancedPanel.add("br", copyOriginals);
        imagesAdvancedPanel.add("br", imageBackgroundColorLabel);
        imagesAdvancedPanel.add(imageBackgroundColor);
        // The colour selector and its text field are added as separate components so both appear
        // on the same row after the label.
        imagesAdvancedPanel.add(imageBackgroundColor.getTextComponent());

        copyrightEmbeddingPanel.add("label", creatorLabel);
        copyrightEmbeddingPanel.add("tab", creator);
        copyrightEmbeddingPanel.add("br label", rightsLabel);
        copyrightEmbeddingPanel.add("tab", rights);
        copyrightEmbeddingPanel.add("br label", rightsURLLabel);
        copyrightEmbeddingPanel.add("tab", rightsURL);
        copyrightEmbeddingPanel.add("br label", overrideExistingCopyright);

        imagesAdvancedPanel.add("p", copyrightEmbeddingPanel);

        // The two force-writing checkboxes name the current main format, so their texts and
        // tooltips are rebuilt on every format change; setTexts writes the same texts for the
        // first time.
        StateMonitor.monitoring(outputFormat).onChange(src -> {
            forceJPEGThumbs.setText(Msg.get("ui.forceJPEGThumbs", outputFormat.getSelectedItem()));
            forceJPEGThumbs.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
            forceJPEGImages.setText(Msg.get("ui.forceJPEGImages", outputFormat.getSelectedItem()));
            forceJPEGImages.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        });

        StateMonitor.monitoring(outputFormat).onChange(src -> {
            disableIrrelevantComponents();
        });

        // Editing either variant table also runs disableIrrelevantComponents, since a variant
        // alone can put a format in use.
        thumbVariants.getModel().addTableModelListener((TableModelEvent e) -> {
            disableIrrelevantComponents();
        });

        imageVariants.getModel().addTableModelListener((TableModelEvent e) -> {
            disableIrrelevantComponents();
        });

        //
        // Images panel
        //
        sharpenPercentLabel.setLabelFor(sharpenPercent);

        imagesPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));
        imagesPanel.addTab(Msg.get("ui.mainPanel"), Icons.small("general"), imagesGeneralPanel);
        imagesPanel.addTab(Msg.get("ui.variants"), variantsTab);
        // Replaces the title of tab 1, the variants tab added just above, with the annotated
        // label, so that its colour can be changed by activeListener. The index relies on the
        // order of these addTab calls.
        imagesPanel.setTabComponentAt(1, variantsTabTitleLabel);

        // The variants tab title turns dark green while either editor reports itself active, and
        // returns to the normal text colour when neither does.
        InvalidationListener activeListener = ce -> variantsTabTitleLabel.setForeground(
                !thumbVariants.activeProperty.get()
                && !imageVariants.activeProperty.get()
                ? MileNixColor.textText : Color.green.darker());

        // The WebP warning in the variants tab is visible while either editor reports a WebP
        // variant.
        InvalidationListener webpListener = ce -> webpWarningLabel
                .setVisible(thumbVariants.webpProperty.get() || imageVariants.webpProperty.get());

        thumbVariants.activeProperty.addListener(activeListener);
        imageVariants.activeProperty.addListener(activeListener);

        thumbVariants.webpProperty.addListener(webpListener);
        imageVariants.webpProperty.addListener(webpListener);

        imagesPanel.addTab(Msg.get("ui.advancedPanel"), Icons.small("wrench"), imagesAdvancedPanel);

        textEncoding.setEditable(true);

        dateFormatLabel.setLabelFor(dateFormat);
        indexPageNameLabel.setLabelFor(indexPageName);

        makeSmaller(dateExampleLabel);
        makeSmaller(dateAndTimePatternsLink);

        pageExtensionLabel.setLabelFor(pageExtension);

        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();

        // Excluding back links needs a valid licence or old-donor status. Widget injection is
        // editable only with a valid licence and is forced on without one; the listener below
        // applies the same rules on every licence change.
        excludeBacklinks.setEnabled(mgr.isLicenseValid() || mgr.isOldDonor());
        widgetInjection.setEnabled(mgr.isLicenseValid());
        if (!mgr.isLicenseValid()) {
            widgetInjection.setSelected(true);
        }
        mgr.addPropertyChangeListener((PropertyChangeEvent evt) -> {
            // Reads the manager from the context again each time, rather than using the one
            // captured when init ran.
            LicenseManager mgr1 = MileNixContext.getInstance().getLicenseManager();
            excludeBacklinks.setEnabled(mgr1.isLicenseValid() || mgr1.isOldDonor());
            widgetInjection.setEnabled(mgr1.isLicenseValid());
            if (!mgr1.isLicenseValid()) {
                widgetInjection.setSelected(true);
            }
        });
        //
        // Advanced panel
        //
        advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));

        advGeneralPanel.add("p label", encodingLabel);
        advGeneralPanel.add("tab", textEncoding);
        advGeneralPanel.add("hfill", writeUTF8);

        advGeneralPanel.add("br label", dateFormatLabel);
        advGeneralPanel.add("tab", dateFormat);
        advGeneralPanel.add(dateAndTimePatternsLink);
        advGeneralPanel.add("br tab", dateExampleLabel);

        advGeneralPanel.add("br label", ignorePatternLabel);
        advGeneralPanel.add("tab", ignorePattern);

        advGeneralPanel.add("br label", directoryChainingLabel);
        advGeneralPanel.add("tab", directoryChaining);

        advGeneralPanel.add("br hfill", updatedDirsOnly);
        advGeneralPanel.add("br hfill", useThumbForFolderIcon);
        advGeneralPanel.add("br hfill", excludeByDefault);
        advGeneralPanel.add("br hfill", useInternalLinking);

        viewsPanel.add(includeHiddenObjectsInViews);

        advGeneralPanel.add("br", viewsPanel);

        // SkinLoaded listener for checking if internal links support
        parent.addPropertyChangeListener("skinLoaded", pce -> {
            // Each time a skin loads, internal linking is enabled only if the skin's properties
            // say it is supported, and the tooltip switches between the explanation and the "not
            // supported" text.
            useInternalLinking.setEnabled(parent.engine.getSkinProperties().isSupportsInternalLinking());
            useInternalLinking.setToolTipText(useInternalLinking.isEnabled() ? Msg.get("ui.useInternalLinkingToolTip")
                    : Msg.get("ui.notSupportedBySkin"));
        });

        advancedPanel.addTab(Msg.get("ui.mainPanel"), advGeneralPanel);

        // This source box is shown but cannot be toggled by the user.
        readMileNixMetaData.setEnabled(false);

        metadataSourcesPanel.add("hfill", readMileNixMetaData);
        metadataSourcesPanel.add("br hfill", readXmp);
        advMetadataPanel.add("br", metadataSourcesPanel);
        advMetadataPanel.add("br", commentSourcesPanel);
        advMetadataPanel.add("p", titleSourceLabel);
        advMetadataPanel.add(titleSource);
        advMetadataPanel.add("p hfill", metaData);
        advMetadataPanel.add("br hfill", keepMetaData);
        advMetadataPanel.add("br hfill", keepXmpData);
        advMetadataPanel.add("br hfill", widgetInjection);
        advMetadataPanel.add("br hfill", mediaRSS);
        advMetadataPanel.add("br hfill", generateJSON);
        advancedPanel.addTab(Msg.get("ui.metadataPanel"), advMetadataPanel);

        advNamingPanel.add("p hfill label", indexPageNameLabel);
        advNamingPanel.add("tab", indexPageName);

        advNamingPanel.add("br hfill label", pageExtensionLabel);
        advNamingPanel.add("tab", pageExtension);

        advNamingCompatibilityPanel.add(removeDiacritics);
        advNamingPanel.add("p", advNamingCompatibilityPanel);

        advancedPanel.addTab(Msg.get("ui.namingPanel"), advNamingPanel);

        advancedPanel.addTab(Msg.get("ui.widgetPanel"), widgetsPanel);

        commentSourcesPanel.add("br hfill", jpegComment);
        commentSourcesPanel.add("br hfill", iptcCaption);
        commentSourcesPanel.add("br hfill", exifUserComment);
        commentSourcesPanel.add("br hfill", exifImageDescription);

        // The small preferred size keeps the table from inflating the dialog's packed size; the
        // BorderLayout centre still stretches the scroll pane to fill the tab.
        userVariablesScrollPane.getViewport().add(userVariablesTable);
        userVariablesScrollPane.setPreferredSize(new Dimension(50, 50));

        if (Platform.isMac()) {
            // On macOS the vertical scrollbar is always shown.
            userVariablesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        }
        advUserVariablesPanel.setLayout(new BorderLayout());
        advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);
        advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
        advancedPanel.addTab(Msg.get("ui.varsPanel"), advUserVariablesPanel);

        notesPanel.add(notifyNotes);

        notes.setWrapStyleWord(true);
        notes.setLineWrap(true);

        notesPanel.add("br hfill vfill", new JScrollPane(notes));

        advancedPanel.addTab(Msg.get("ui.notesPanel"), notesPanel);

        skinSettingsPanel.setLayout(new java.awt.BorderLayout());

        // When the selection moves off the skin tab, the hidden event is fired; when it moves onto
        // the skin tab, the displayed event is fired. Because of the else-if, a change that leaves
        // the skin tab fires only the hidden event.
        buttonBarPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                Component previousPanel = currentPanel;
                currentPanel = buttonBarPane.getSelectedComponent();

                if (previousPanel == skinSettingsPanel) {
                    parent.fireSkinUIHidden(new MileNixEvent(this));
                } else if (currentPanel == skinSettingsPanel) {
                    parent.fireSkinUIDisplayed(new MileNixEvent(this));
                }
            }
        });

        Container c = getContentPane();

        c.add(buttonBarPane, BorderLayout.CENTER);

        //
        // Close action: closes the dialog and applies the settings
        //
        Action closeAction = new AbstractAction(Msg.get("close")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Close window and run apply action
                setVisible(false);
                // Compares the field text with the engine's directory; equals returns false for a
                // null argument, so a null engine directory counts as changed and the view is
                // rebuilt.
                if (!generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
                    parent.initView();
                }
                parent.applySettings();
            }
        };

        Action applyAction = new AbstractAction(Msg.get("filters.filterManager.apply")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!generalPanel.directory.getText().equals(parent.engine.getDirectory())) {
                    parent.initView();
                }
                parent.applySettings();
            }
        };

        // Each time the dialog is shown, the frame's current project settings are stored as the
        // previous settings; any exception while doing so is logged at SEVERE and the dialog stays
        // open.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                try {
                    parent.setPreviousProjectSettings(parent.getProjectSettings());
                } catch (Exception ex) {
                    Logger.getLogger(JSettingsWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        registerActions(closeAction);

        //
        // Add component to filter content in the settings window (by QUERY text field)
        //
        JIconTextField searchField = new JIconTextField(8);
        searchField.setToolTipText(Msg.get("ui.searchToolTip"));
        searchField.setIcon(Icons.small("btn-view"));
        searchField.setFont(searchField.getFont().deriveFont(searchField.getFont().getSize2D() + 2));
        new SearchSupport(searchField, new UITarget.Provider(getContentPane()));
        //
        // Add search (and "?") components to the slack panel
        //
        JPanel slack = buttonBarPane.getSlackPanel();
        slack.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        Box searchAndHelp = Box.createHorizontalBox();
        searchAndHelp.add(searchField);
        ((JComponent) getContentPane()).registerKeyboardAction(
                new LambdaAction(ae -> searchField.requestFocusInWindow()),
                KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        searchAndHelp.add(Box.createHorizontalStrut(4));
        slack.add(searchAndHelp, BorderLayout.NORTH);

        // Counts tab changes that follow one another within 10 seconds. lastClick starts at 0, so
        // the first change resets the count. Changes at 0s, 2s, 4s and 6s give counts 0, 1, 2 and
        // 3, and the fourth shows the search hint bubble. The bubble shows only when the count
        // equals 3; it keeps growing until a gap of 10 seconds or more resets it.
        buttonBarPane.addChangeListener(new ChangeListener() {

            int clickCount;
            long lastClick;

            @Override
            public void stateChanged(ChangeEvent e) {
                if (System.currentTimeMillis() - lastClick < 10 * 1000) {
                    clickCount++;
                    if (clickCount == 3) {
                        TipOfTheDay.showSpeechBubble(searchField, new Hour(7), Msg.get("ui.useSettingsSearchFieldPrompt"), 8);
                    }
                } else {
                    clickCount = 0;
                }
                lastClick = System.currentTimeMillis();
            }
        });
        //
        // Add context-aware help button
        //
        ContextHelp help = ContextHelp.getInstance();
        // The help button is added to the same box as the search field, after the 4-pixel strut.
        searchAndHelp.add(help.getContext(this).getHelpButton());
        //
        // Add help for all settings tabs
        //
        help.add(generalPanel, "Settings/General");
        help.add(structurePanel, "Settings/Structure");
        help.add(pagesPanel, "Settings/Pages");
        help.add(imagesPanel, "Settings/Images");
        help.add(imagesAdvancedPanel, "Settings/Images#Advanced");
        help.add(videosPanel, "Settings/Videos");
        help.add(imageEffectsPanel, "Settings/Effects");
        help.add(widgetsPanel, "Settings/Widgets");
        help.add(advancedPanel, "Settings/Advanced");
        help.add(advGeneralPanel, "Settings/Advanced#General");
        help.add(advMetadataPanel, "Settings/Advanced#Metadata");
        help.add(advNamingPanel, "Settings/Advanced#Naming");
        help.add(advancedPanel, "Settings/Advanced");
        help.add(advUserVariablesPanel, "Settings/Advanced#UserVariables");
        help.add(notesPanel, "Settings/Advanced#Notes");
    }

    /**
     * Passes the same root object to the general panel and to the effects panel.
     */
    public void setAlbumObject(AlbumObject root) {
        generalPanel.setAlbumObject(root);
        imageEffectsPanel.setAlbumObject(root);
    }

    /**
     * True only while the skin settings tab is the selected top-level tab.
     */
    boolean isSkinUISelected() {
        return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
    }

    /**
     * Lock taken around every change to the skin tab in setSkinUI.
     */
    private final Object skinUIMonitor = new Object();

    /**
     * Installs ui as the skin settings tab, or removes the tab when ui is null. The old skin panel
     * is cleared first, then the tab is removed and added again so its icon can change. A null ui
     * leaves the skin settings action disabled and fires no skin-loaded event.
     */
    void setSkinUI(ControlPanel ui) {
        synchronized (skinUIMonitor) {
            // Remove any existing skin UI
            if (skinUIHolder.skinUI != null) {
                skinSettingsPanel.removeAll();
                skinUIHolder.skinUI = null;
            }
            // Replace content of the UI tab
            if (ui != null) {
                // First setup variables (which is both custom and skin variables)
                Map vars = new HashMap<>(parent.engine.getUserVariables());
                vars.putAll(parent.engine.getSkinVariables());
                PropertyBinder.syncUI(vars, ui);
                JScrollPane scroller = new JScrollPane(ui,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                skinSettingsPanel.add(scroller);
                scroller.setBorder(null);

                ContextHelp.getInstance().addTree(ui);

                skinUIHolder.skinUI = ui;
            }
            // Remove tab from tab pane (if it is there) and replace it (with possible new icon)
            buttonBarPane.remove(skinSettingsPanel);
            parent.actions.skinSettingsAction.setEnabled(false);
            if (ui != null) {
                Icon icon = null;

                String iconPath = parent.engine.getSkinProperties().getProperty("icon");
                // Relative icon path - try to load it from skin directory
                if (iconPath != null) {
                    // A path without a leading slash is resolved against the package of the skin
                    // UI's class, as Class.getResource does. The icon is loaded only when that
                    // resource exists; otherwise the default skin settings icon is used.
                    URL u = ui.getClass().getResource(iconPath);
                    if (u != null) {
                        icon = Icons.get(ui.getClass(), iconPath, 32);
                    }
                }
                // Fall back to the default skin settings icon
                if (icon == null) {
                    icon = Icons.get("skin-settings-1", 32);
                }

                // The tab is titled with the skin selected in the main settings panel.
                buttonBarPane.addTab(parent.mainSettingsPanel.getSelectedSkin(), icon, skinSettingsPanel);
                //
                // Resize and relocate window if necessary to fit on screen
                //
                pack();
                fitOnScreen();

                parent.actions.skinSettingsAction.setEnabled(true);
            }
        }
        // Fired after the lock is released, and only when a skin UI was installed.
        if (ui != null) {
            parent.fireSkinLoaded();
        }
    }

    /**
     * Uses the bounds of the dialog's own screen; on the default screen it uses the maximum window
     * bounds instead, which leave out areas such as task bars. Example: screen 0,0 1920x1040 and
     * dialog at x=800, y=100 sized 1300x900. Width stays 1300, and since 800+1300 = 2100 > 1920, x
     * becomes max(0, 1920-1300-16) = 604. y is kept because 100+900 = 1000 <= 1040. setBounds runs
     * only when something changed.
     */
    private void fitOnScreen() {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle sb = gc.getBounds();
        if (gc.getDevice() == GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()) {
            sb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        Rectangle wb = getBounds();
        Rectangle originalBounds = new Rectangle(wb);
        wb.width = Math.min(wb.width, sb.width - sb.x);
        wb.height = Math.min(wb.height, sb.height - sb.y);
        if (wb.x + wb.width > sb.width) {
            wb.x = Math.max(sb.x, sb.width - wb.width - 16);
        }
        if (wb.y + wb.height > sb.height) {
            wb.y = Math.max(sb.y, sb.height - wb.height);
        }
        if (!wb.equals(originalBounds)) {
            setBounds(wb);
        }
    }

    /**
     * Adds the six standard tabs in display order; the skin tab, when present, is added later by
     * setSkinUI.
     */
    void populateWithDefaultTabs() {
        //
        // Fill tabs with content
        //
        buttonBarPane.addTab(Msg.get("ui.mainPanel"), Icons.get("general-settings-1", 32), generalPanel);
        buttonBarPane.addTab(Msg.get("ui.pagesPanel"), Icons.get("pages-settings-1", 32), pagesPanel);
        buttonBarPane.addTab(Msg.get("ui.imagesPanel"), Icons.get("images-settings-1", 32), imagesPanel);
        buttonBarPane.addTab(Msg.get("ui.effectsPanel"), Icons.get("filter-settings-1", 32), imageEffectsPanel);
        buttonBarPane.addTab(Msg.get("ui.videosPanel"), Icons.get("video-settings-1", 32), videosPanel);
        buttonBarPane.addTab(Msg.get("ui.advancedPanel"), Icons.get("advanced-settings-1", 32), advancedPanel);
    }

    /**
     * Sets every translatable text. It can be called again, for example after a language change:
     * the combo lists are emptied before they are refilled, so nothing is duplicated.
     */
    void setTexts() {
        //
        // Rename tab panel titles
        //
        renameTab(generalPanel, Msg.get("ui.mainPanel"));
        renameTab(imagesPanel, Msg.get("ui.imagesPanel"));
        renameTab(pagesPanel, Msg.get("ui.pagesPanel"));
        renameTab(advancedPanel, Msg.get("ui.advancedPanel"));

        renameAdvancedTab(advGeneralPanel, Msg.get("ui.mainPanel"));
        renameAdvancedTab(advMetadataPanel, Msg.get("ui.metadataPanel"));
        renameAdvancedTab(advNamingPanel, Msg.get("ui.namingPanel"));
        renameAdvancedTab(advUserVariablesPanel, Msg.get("ui.varsPanel"));

        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        imageBoundsPanel.setTitle(Msg.get("ui.imageBoundsBorder"));
        imageOrderingPanel.setTitle(Msg.get("ui.imageOrderingBorder"));
        thumbnailLayoutPanel.setTitle(Msg.get("ui.thumbnailLayoutBorder"));
        homepageLinkingPanel.setTitle(Msg.get("ui.homepageLinking"));
        creditLinksPanel.setTitle(Msg.get("ui.creditLinks"));
        imageSizeLabel.setText(Msg.get("ui.imagesLabel"));
        colsLabel.setText(Msg.get("ui.columnsLabel"));
        thumbSizeLabel.setText(Msg.get("ui.thumbnailsLabel"));
        folderThumbSizeLabel.setText(Msg.get("ui.foldersLabel"));
        processFolderThumbs.setText(Msg.get("ui.processFolderThumbs"));
        hiDPIThumbs.setText(Msg.get("ui.HiDPIThumbs"));
        hiDPIThumbs.setToolTipText(Msg.get("ui.HiDPIToolTip"));
        hiDPIImages.setText(Msg.get("ui.HiDPIImages"));
        hiDPIImages.setToolTipText(Msg.get("ui.HiDPIToolTip"));

        imageVariantsLabel.setText(Msg.get("ui.imagesLabel"));
        thumbVariantsLabel.setText(Msg.get("ui.thumbnailsLabel"));

        homepageAddressLabel.setText(Msg.get("ui.linkAddress"));
        homepageAddress.setBackgroundText(Msg.get("ui.linkAddressTemplate"));
        homepageLinkTextLabel.setText(Msg.get("ui.linkText"));
        imageBackgroundColorLabel.setText(Msg.get("ui.imageBackgroundColor"));
        imageBackgroundColor.setTitle(Msg.get("ui.imageBackgroundColor"));
        superimposeFilmIcon.setText(Msg.get("ui.superimposeFilmIcon"));
        imageSize.setToolTipText(Msg.get("ui.imageSizeToolTip"));
        thumbSize.setToolTipText(Msg.get("ui.thumbSizeToolTip"));
        folderThumbSize.setToolTipText(Msg.get("ui.folderThumbSizeToolTip"));
        slides.setText(Msg.get("ui.makeSlides"));
        slides.setToolTipText(Msg.get("ui.makeSlidesToolTip"));
        excludeBacklinks.setText(Msg.get("ui.excludeBacklinks"));
        excludeBacklinks.setToolTipText(Msg.get("ui.excludeBacklinksToolTip"));
        creditTextLabel.setText(Msg.get("ui.linkText"));
        rowsLabel.setText(Msg.get("ui.rows"));
        copyOriginals.setText(Msg.get("ui.copyOriginals"));
        copyOriginals.setToolTipText(Msg.get("ui.copyOriginalsToolTip"));
        // Each scaler name is stored with its display text. The three known names get translated
        // labels and any other name is shown as it is. The order of the names decides which index
        // the custom-scaler check in init treats as custom.
        scalingMethod.removeAllItems();
        Map<String, String> sm = new HashMap<>();
        sm.put("ScaleFast", Msg.get("ui.scaleFast"));
        sm.put("ScaleMedium", Msg.get("ui.scaleMedium"));
        sm.put("ScaleSmooth", Msg.get("ui.scaleSmooth"));
        for (String methodName : ImageScaler.getScalerNames()) {
            String translated = sm.get(methodName);
            if (translated == null) {
                translated = methodName;
            }
            scalingMethod.addItem(new Item(methodName, translated));
        }
        // Each ordering is stored as a key with a translated label, so the key stays the same
        // whatever language is shown.
        imageOrdering.removeAllItems();
        imageOrdering.addItem(new Item("OrderByDate", Msg.get("ui.dateOrdering")));
        imageOrdering.addItem(new Item("OrderByAddedDate", Msg.get("edit.addedDateOrdering")));
        imageOrdering.addItem(new Item("OrderByCameraDate", Msg.get("edit.cameraDateOrdering")));
        imageOrdering.addItem(new Item("OrderByName", Msg.get("ui.nameOrdering")));
        imageOrdering.addItem(new Item("OrderBySimpleName", Msg.get("ui.simpleNameOrdering")));
        rows.setToolTipText(Msg.get("ui.rowsToolTip") + Msg.get("ui.rowsToolTip2"));
        reverseOrder.setText(Msg.get("ui.reverseOrder"));
        directoriesFirst.setText(Msg.get("ui.directoriesFirst"));
        directoriesFirst.setToolTipText(Msg.get("ui.directoriesFirstToolTip"));
        dateFormatLabel.setText(Msg.get("ui.dateFormat"));
        indexPageNameLabel.setText(Msg.get("ui.indexPageName"));
        titleSourceLabel.setText(Msg.get("ui.titleSource"));
        metaData.setText(Msg.get("ui.metaData"));
        metaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        updatedDirsOnly.setText(Msg.get("ui.updatedDirsOnly"));
        updatedDirsOnly.setToolTipText(Msg.get("ui.updatedDirsOnlyToolTip"));
        excludeByDefault.setText(Msg.get("ui.excludeByDefault"));
        excludeByDefault.setToolTipText(Msg.get("ui.excludeByDefaultToolTip"));
        useThumbForFolderIcon.setText(Msg.get("ui.useThumbForFolderIcon"));
        useThumbForFolderIcon.setToolTipText(Msg.get("ui.useThumbForFolderIconToolTip"));
        dateFormat.setToolTipText(Msg.get("ui.dateFormatTemplateToolTip"));
        ignorePatternLabel.setText(Msg.get("ui.ignorePattern"));
        commentSourcesPanel.setTitle(Msg.get("ui.commentSourcesBorder"));
        commentSourcesPanel.setToolTipText(Msg.get("ui.commentSourcesToolTip"));
        readXmp.setText(Msg.get("ui.readXmp"));
        jpegComment.setText(Msg.get("ui.jpegComment"));
        iptcCaption.setText(Msg.get("ui.iptcCaption"));
        exifUserComment.setText(Msg.get("ui.exifUserComment"));
        exifImageDescription.setText(Msg.get("ui.exifImageDescription"));
        ignorePattern.setToolTipText(Msg.get("ui.ignorePatternToolTip"));
        qualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
        webPQualityPercentWarning.setToolTipText(Msg.get("ui.qualitySizeWarning"));
        sharpenPercentLabel.setText(Msg.get("ui.sharpenAmount"));
        forceProcessing.setText(Msg.get("ui.forceProcessing"));
        forceProcessing.setToolTipText(Msg.get("ui.forceProcessingToolTip"));
        forceJPEGThumbs.setText(Msg.get("ui.forceJPEGThumbs", outputFormat.getSelectedItem()));
        forceJPEGThumbs.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        forceJPEGImages.setText(Msg.get("ui.forceJPEGImages", outputFormat.getSelectedItem()));
        forceJPEGImages.setToolTipText(Msg.get("ui.forceJPEGWritingToolTip", outputFormat.getSelectedItem()));
        disableColorSubsampling.setText(Msg.get("ui.disableColorSubsampling"));
        disableColorSubsampling.setToolTipText(Msg.get("ui.disableColorSubsamplingToolTip"));
        acceleratedScaling.setText(Msg.get("ui.hardwareScaling"));
        acceleratedScaling.setToolTipText(Msg.get("ui.hardwareScalingToolTip"));
        keepMetaData.setText(Msg.get("ui.keepMetaDataInfo"));
        keepMetaData.setToolTipText(Msg.get("ui.metaDataToolTip"));
        keepXmpData.setText(Msg.get("ui.keepXmpData"));
        keepXmpData.setToolTipText(Msg.get("ui.keepXmpDataToolTip"));
        widgetInjection.setText(Msg.get("ui.widgetSupport"));
        mediaRSS.setText(Msg.get("ui.mediaRSS"));
        mediaRSS.setToolTipText(Msg.get("ui.mediaRSSToolTip"));
        pageExtensionLabel.setText(Msg.get("ui.pageExtension"));
        userVariablesTable.setToolTipText(Msg.get("ui.userVariablesToolTip"));
        encodingLabel.setText(Msg.get("ui.encoding"));
        writeUTF8.setText(Msg.get("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.get("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.get("ui.textEncodingToolTip"));

        userVariablesTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
        // The name column may be 60 to 300 pixels wide and starts at 100; the value column takes
        // the rest of the width.
        TableColumnModel cm = userVariablesTable.getColumnModel();
        cm.getColumn(0).setMinWidth(60);
        cm.getColumn(0).setPreferredWidth(100);
        cm.getColumn(0).setMaxWidth(300);
    }

    //
    // Rename a tab with given component as content, simplifies code
    // by doing index searching and JTabbedPane method calls
    //
    private void renameTab(JComponent comp, String newName) {
        int index = buttonBarPane.indexOfTab(comp);
        if (index != -1) {
            buttonBarPane.setTitleAt(index, newName);
        }
    }

    /**
     * Linear search by identity over the advanced tabs; only the first matching tab is renamed.
     */
    private void renameAdvancedTab(Component comp, String newName) {
        for (int i = 0; i < advancedPanel.getTabCount(); i++) {
            Component c = advancedPanel.getComponentAt(i);
            if (c == comp) {
                advancedPanel.setTitleAt(i, newName);
                break;
            }
        }
    }

    /**
     * Returns the selected item as text. This may be a suggested size, a size typed into the
     * dimension editor, or the empty string left by choosing "...".
     */
    String getImageSize() {
        return imageSize.getSelectedItem().toString();
    }

    void setImageSize(String size) {
        imageSize.setSelectedItem(size);
    }

    String getThumbsSize() {
        return thumbSize.getSelectedItem().toString();
    }

    void setThumbsSize(String size) {
        thumbSize.setSelectedItem(size);
    }

    boolean isCopyOriginals() {
        return copyOriginals.isSelected();
    }

    String getDirectory() {
        return generalPanel.directory.getText();
    }

    String getOutputDirectory() {
        return generalPanel.outputDirectory.getText();
    }

    /**
     * Wraps the combo's original model and passes every call to it, except that selecting the
     * "..." entry selects the empty string instead, which leaves the editable field blank for a
     * custom size.
     */
    private static class SmartComboBoxModel implements ComboBoxModel {

        private ComboBoxModel theModel;

        public SmartComboBoxModel(JComboBox comp) {
            super();
            theModel = comp.getModel();
        }

        @Override
        public void setSelectedItem(Object anItem) {
            // Compared through toString, so any item whose text is exactly "..." is turned into
            // the empty string.
            if ("...".equals(anItem.toString())) {
                anItem = "";
            }
            theModel.setSelectedItem(anItem);
        }

        @Override
        public Object getSelectedItem() {
            Object item = theModel.getSelectedItem();
            return item;
        }

        @Override
        public int getSize() {
            return theModel.getSize();
        }

        @Override
        public Object getElementAt(int index) {
            return theModel.getElementAt(index);
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            theModel.addListDataListener(l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            theModel.removeListDataListener(l);
        }
    }

    /**
     * Creates the embedded browser through Browsers.create on the first call and returns the same
     * instance after that.
     */
    public JWebBrowser getSkinSettingsBrowser() {
        if (skinSettingsBrowser == null) {
            WebBrowser browser = Browsers.create();
            skinSettingsBrowser = new JWebBrowser(browser);
        }
        return skinSettingsBrowser;
    }

    // Combo box made slightly wider than its preferred size
    private static class JWiderComboBox extends JComboBox {

        public JWiderComboBox(Object[] items) {
            super(items);

            Dimension dim = this.getPreferredSize();
            dim.width += 6;
            this.setPreferredSize(dim);
        }
    }
}
