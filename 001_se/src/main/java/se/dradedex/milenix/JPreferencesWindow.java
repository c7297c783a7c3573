/*
 * Builds a tabbed, non-scrolling preferences dialog and keeps its controls in step with the global
 * Config object and with the default project property file. The constructor runs jbInit to lay out
 * the tabs, wire the listeners and set initial checkbox states. It then lets the parent frame
 * prepare the window and calls loadPreferences, which fills the controls from the file first and
 * from Config second. OK hides the dialog and runs savePreferences, which pushes the control
 * values into Config and merges them into the file. Cancel hides it and reloads both sources,
 * dropping unsaved edits, while a language change applies at once through the small adapter class.
 */
package se.dradedex.milenix;

import io.github.geniot.jortho.SpellChecker;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.milenix.avif.AVIFCodecChoices;
import net.milenix.component.JDraggableList;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ComboBoxFilter;
import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JDatePatternComboBox;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JNumberField;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.RiverLayout2;
import se.dradedex.io.IIORegistryManager;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LaF;
import se.dradedex.util.Languages;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The main settings window for MileNix
 */
public class JPreferencesWindow extends JSmartDialog implements JComponentHolder {

    /**
     * Owning frame, used to prepare this window, to show error text in its status bar and to
     * refresh the whole UI after a language change.
     */
    MileNixFrame parent;

    JTabbedPane tabs = new JTabbedPane();

    @Text("ui.~")
    JLabel loggingLevelLabel = new JLabel();
    JComboBox<Config.LoggingLevel> loggingLevel = new JComboBox<Config.LoggingLevel>(Config.LoggingLevel.values());

    @Text("prefs.projectsByUse")
    @ToolTipText("prefs.projectsListToolTip")
	JLabel recentProjectsLabel = new JLabel();
	@ToolTipText("prefs.projectsListToolTip")
	JSpinner recentProjects = new JSpinner(new SpinnerNumberModel(50, 0, 99, 1));
	
	@Text("ui.thumbnailsLabel")
	JLabel thumbnailQualityLabel = new JLabel();
	JComboBox<Config.ThumbnailQuality> thumbnailQuality = new JComboBox<Config.ThumbnailQuality>(Config.ThumbnailQuality.values());

	@Text("ui.type")
	JLabel previewModeLabel = new JLabel();
    JComboBox previewMode = new JComboBox<Config.PreviewMode>(Config.PreviewMode.values());
    
    @Text("prefs.serverBasedPreview")
	JCheckBox serverBasedPreview = new JCheckBox();
    
    @Text("share.port")
    @ToolTipText("ui.emptyAutoSelects")
	JLabel previewServerPortLabel = new JLabel();

    @Text("prefs.localServerURL")
	JLabel localServerURLLabel = new JLabel();
    
    @ToolTipText("prefs.localServerURLToolTip")
    JTextField localServerURL = new JTextField(20);

	@ToolTipText("ui.emptyAutoSelects")
    JNumberField previewServerPort = new JNumberField(5);
	
	@Text("ui.notifications")
	JLabel bgNotificationsLabel = new JLabel();
	JComboBox bgNotifications = new JComboBox<Config.NotificationLevel>(Config.NotificationLevel.values());
	
    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
	JCheckBox checkForUpdates = new JCheckBox();

    @Text("prefs.~")
    JCheckBox checkSpelling = new JCheckBox();

    @Text("prefs.~")
    JCheckBox closeProgressDialog = new JCheckBox();

    @Text("prefs.~")
	JCheckBox saveOnMakeAlbum = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
	JCheckBox backgroundMode = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
	JCheckBox compressAudioClips = new JCheckBox();

    @Text("prefs.~")
    JCheckBox showOpenHTMLEditorButton = new JCheckBox();

    @Text("prefs.~")
	JCheckBox customTitleBar = new JCheckBox();

    @Text("ui.available")
    JLabel availableDetailsViewFieldsLabel = new JLabel();

    @Text("ui.chosen")
    JLabel chosenDetailsViewFieldsLabel = new JLabel();

    @ToolTipText("ui.tipLabel")
    public JDraggableList<Config.FieldType> detailsViewFields = new JDraggableList<Config.FieldType>(Config.FieldType.values(), Config.FieldType.fileName, Config.FieldType.title, Config.FieldType.caption).small();
    
    @Text("ui.reset")
    JButton detailsViewFieldsResetButton = new JButton();

    @Text("ui.tipLabel")
    @se.dradedex.util.annotations.Icon("16x16/lightbulb.svg")
    JLabel dragAndDropWorksLabel = new JLabel();

    @Text("ui.~")
    JCheckBox useLayoutHints = new JCheckBox();

    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox restorePreviousSettings = new JCheckBox();

    @Text("prefs.~")
    JCheckBox writeXmp = new JCheckBox();

    /**
     * Built from the "texts" folder under the program directory, with an extra Item of value
     * "default" inserted at index 0 for the system language; language_actionPerformed reads the
     * selected Item's value as a String.
     */
    JComboBox language = new JComboBox(Languages.modelFrom(new File(Config.getConfig().progDir, "texts"))) {{insertItemAt(new Item("default", Msg.get("prefs.systemDefault")),0);}};

    @Text("ui.dateFormat")
    JLabel datePatternLabel = new JLabel();
    
    @ToolTipText("ui.dateFormatTemplateToolTip")
    JDatePatternComboBox datePattern = new JDatePatternComboBox();
    
    @Text("ui.dateAndTimePatterns")
    JLinkLabel dateAndTimePatternsLink = new JLinkLabel("http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html", "");
    
    JLabel dateExampleLabel = new JLabel();

    /**
     * Filled by fillLookAndFeels, so index 0 is the system entry; a ComboBoxFilter is attached
     * with three look-and-feel names, and the popup shows up to 12 rows before it scrolls.
     */
    JComboBox lookAndFeelName = new JComboBox(fillLookAndFeels()) {{
    	new ComboBoxFilter(this, "Metal", "CDE/Motif", "Nimbus");
    	setMaximumRowCount(12);
       }};

    @Text("ui.fontSize")
    JLabel fontSizeLabel = new JLabel();
    /**
     * Defaults to 11 and is limited to the range 10 to 18.
     */
    JSpinner fontSize = new JSpinner(new SpinnerNumberModel(11,10,18,1));

    @TabTitle("ui.mainPanel")
    ControlPanel general = new ControlPanel();

    @TabTitle("ui.explorer")
    ControlPanel explorer = new ControlPanel();

    @Title("ui.detailsViewFields")
    ControlPanel detailsViewPanel = new ControlPanel();

    @TabTitle("ui.projects")
    ControlPanel projects = new ControlPanel();

    @TabTitle("ui.preview")
    ControlPanel preview = new ControlPanel();

    @TabTitle("ui.~Title")
    ControlPanel publishing = new ControlPanel();
    
    /**
     * Uses a two-column MigLayout with no insets, so its two index checkboxes sit side by side.
     */
    @Title("ui.search")
    ControlPanel search = new ControlPanel(new MigLayout("insets 0,wrap 2"));

    @TabTitle("ui.advancedPanel")
    ControlPanel advanced = new ControlPanel();

    JTabbedPane advancedTabs = new JTabbedPane();

    @TabTitle("ui.mainPanel")
    ControlPanel advancedGeneral = new ControlPanel(new RiverLayout2());

    @TabTitle("prefs.imageReaders")
    ControlPanel imageReadersPanel = new ControlPanel(new RiverLayout2());

    @TabTitle("prefs.imageWriters")
    ControlPanel imageWritersPanel = new ControlPanel(new RiverLayout2());

    @TabTitle("ui.avif")
    ControlPanel imagesAVIFPanel = new ControlPanel();

    @Text("ui.readingTitle")
    ControlPanel imagesAVIFReadingPanel = new ControlPanel();

    @Text("ui.codec")
    JLabel decoderAVIFLabel = new JLabel();

    JComboBox decoderAVIF = new JComboBox<>(AVIFCodecChoices.getDecoderChoices());

    @Text("ui.writingTitle")
    ControlPanel imagesAVIFWritingPanel = new ControlPanel();

    @Text("ui.codec")
    JLabel encoderAVIFLabel = new JLabel();

    JComboBox encoderAVIF = new JComboBox<>(AVIFCodecChoices.getEncoderChoices());

    @Title("prefs.webProxy")
    ControlPanel webProxy = new ControlPanel();

    @Title("ui.backgroundTasks")
    ControlPanel backgroundTasks = new ControlPanel();
    
    @Title("prefs.whenCreatingProjects")
    ControlPanel whenCreatingProjects = new ControlPanel();

    @Title("prefs.~Border")
    ControlPanel skins = new ControlPanel();

    @Title("prefs.imageEditingBorder")
    ControlPanel editing = new ControlPanel();

    @Title("prefs.~Border")
    ControlPanel guides = new ControlPanel();

    @Text("prefs.~")
    JCheckBox showWarnings = new JCheckBox();

    @Title("prefs.~Border")
    ControlPanel multipleProcessors = new ControlPanel();

    @Text("prefs.nThreadsLabel")
    JLabel cpuCoresLabel = new JLabel();

    /**
     * Holds the numbers 1 up to the processor count; jbInit preselects index min(count-1, 7), so a
     * 4-core machine shows 4 and a 16-core machine shows 8.
     */
    JComboBox cpuCores = new JComboBox(fillCpuCores());

    @Text("prefs.projectsDirectory")
    JLabel myAlbumsLocationLabel = new JLabel();

    JTextField myAlbumsLocation = new JSmartTextField();

    /**
     * Linked to myAlbumsLocation; jbInit switches it to choose directories.
     */
    private JFileSelector myAlbumsSelector = new JFileSelector(myAlbumsLocation);

    @Text("prefs.outputDirectoryLocation")
    JLabel outputDirectoryLocationLabel = new JLabel();

    JComboBox<Config.OutputDirectoryLocation> outputDirectoryLocation = new JComboBox<Config.OutputDirectoryLocation>(Config.OutputDirectoryLocation.values());

    @Text("prefs.webDirectory")
    JLabel webDirectoryLabel = new JLabel();

    JTextField webDirectory = new JSmartTextField();

    private JFileSelector webDirectorySelector = new JFileSelector(webDirectory);

	@Text("prefs.illegalCharacters")
	@ToolTipText("prefs.illegalCharactersToolTip")
	JLabel illegalCharactersLabel = new JLabel();

	@ToolTipText("prefs.illegalCharactersToolTip")
	JTextField illegalCharacters = new JSmartTextField();

    @Text("prefs.language")
    JLabel languageLabel = new JLabel();

    @Text("prefs.lookAndFeel")
    JLabel lookAndFeelLabel = new JLabel();

    @Text("prefs.slideShow")
    JLabel slideShowLabel = new JLabel();

    @Text("prefs.~")
    JCheckBox cleanOutputFiles = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox synchronizeOutputDirectory = new JCheckBox();

    @Text("prefs.~")
    @se.dradedex.util.annotations.ToolTipText("prefs.~ToolTip") 
    JCheckBox useHardLinks = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox prettyPrintJSON = new JCheckBox();

    @Text("prefs.~")
    JCheckBox cacheThumbnails = new JCheckBox();

    @Text("prefs.videoSupport")
    @ToolTipText("prefs.videoSupportToolTip")
    JCheckBox videoSupported = new JCheckBox();

    @Text("prefs.fileAddBehavior")
    JLabel fileAddBehaviorLabel = new JLabel();

    public JComboBox fileAddMethod = new JComboBox<Config.FileAddMethod>(Config.FileAddMethod.values());

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox rememberCopiedFiles = new JCheckBox();

    @Text("prefs.~")
    public JCheckBox thumbnailsInFileChooser = new JCheckBox();

    @Text("prefs.afterPublishingAction")
    JLabel afterPublishingLabel = new JLabel();

    JComboBox afterPublishAction = new JComboBox<Config.AfterPublishAction>(Config.AfterPublishAction.values());

    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox includeLifeboatFile = new JCheckBox();

    @Text("prefs.maxSimultaneousTransfers")
    JLabel maxSimultaneousTransfersLabel = new JLabel();

    /**
     * Fixed choices from 1 to 10 simultaneous transfers.
     */
    JComboBox maxSimultaneousTransfers = new JComboBox(new Integer[]{1,2,3,4,5,6,7,8,9,10});

    /**
     * Both toggles start in the selected state.
     */
    public JToggleButton addressBar = new JToggleButton("", true);
    public JToggleButton largeThumbnails = new JToggleButton("", true);

    JCheckBox expandedMainSettings = new JCheckBox();
    JCheckBox expandedFolderSettings = new JCheckBox();
    JTextField userName = new JTextField();
    JTextField password = new JTextField();
    JCheckBox rememberSignIn = new JCheckBox();
    JCheckBox doNotShowSigninAgain = new JCheckBox();
    JCheckBox backgroundSignInOnStart = new JCheckBox();

    @Title("ui.~")
    JCollapsiblePanel paranoia = new JCollapsiblePanel(new RiverLayout());

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox encryptManifest = new JCheckBox();
    @Text("prefs.manifestPassword")
    JLabel manifestPasswordLabel = new JLabel();
    JTextField manifestPassword = new JTextField(12);

    @Title("ui.advancedPanel")
    JCollapsiblePanel advancedPublishing = new JCollapsiblePanel(new RiverLayout());

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
	JCheckBox zipstreaming = new JCheckBox();

    @Text("prefs.~")
	JCheckBox rememberWindowBounds = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox rememberLastSelectedItem = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox scrollToTop = new JCheckBox();

    @Text("prefs.scrollSpeed")
    @ToolTipText("prefs.scrollSpeedToolTip")
    JLabel explorerScrollSpeedLabel = new JLabel();

    /**
     * Ranges from 1 to 70 and starts at 30.
     */
    JSlider explorerScrollSpeed = new JSlider(1, 70, 30);

    @Text("prefs.~")
    JCheckBox backupProjects = new JCheckBox();

    @Text("prefs.~")
    JCheckBox showTipOfTheDay = new JCheckBox();

    @ToolTipText("share.hostName")
    JTextField httpProxyHost = new JTextField(12);
    
    @ToolTipText("share.port")
    JTextField httpProxyPort = new JTextField(4);

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox useWatchdog = new JCheckBox();

    @Text("prefs.~")
	JCheckBox useNativeFileDialogs = new JCheckBox();

    @Text("prefs.~")
    JLabel supportedVideoFormatsLabel = new JLabel();

    JTextArea supportedVideoFormats = new JSmartTextArea(5, 30);

    @Text("ui.restore")
    Action restoreIllegalCharacters = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			illegalCharacters.setText("#$%&*\"\\/:;?=|~");
		}
    };

    @Text("prefs.~")
	JCheckBox indexAlbumObjects = new JCheckBox();
	@Text("prefs.~")
	JCheckBox indexMetadata = new JCheckBox();

    @Bound
    Rectangle windowBounds = new Rectangle();

    /**
     * Each list is built over the reader or writer model from IIORegistryManager and is shown in a
     * scroll pane on its own advanced sub-tab.
     */
    IIORegistryManager.JReadersWritersList<ImageReaderSpi> excludedImageReaders =
    		new IIORegistryManager.JReadersWritersList<>(IIORegistryManager.getReadersModel());
    IIORegistryManager.JReadersWritersList<ImageWriterSpi> excludedImageWriters =
    		new IIORegistryManager.JReadersWritersList<>(IIORegistryManager.getWritersModel());

    /**
     * jbInit must run before loadPreferences, because loaded values land in controls whose
     * listeners and initial states it sets up. Any exception is only printed, so the dialog can be
     * left partly built.
     */
    public JPreferencesWindow(MileNixFrame parent) {
        super(parent, false);
        this.parent = parent;
        try {
            jbInit();
            parent.prepareWindow(this);
            loadPreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the current time with the typed pattern, or with the locale's default date-time
     * format when the field is empty. SimpleDateFormat throws IllegalArgumentException for a
     * malformed pattern, which is caught and leaves dateString empty. For example, the pattern
     * yyyy-MM-dd shows today's date in that form, while a bad pattern shows only the translated
     * example prefix and a colon.
     */
    private void updateDateExample() {
    	String dateString = "";
    	try {
    		String pattern = datePattern.getEditorComponent().getText();
    		DateFormat formatter;
    		if (pattern.length() > 0) {
    			formatter = new SimpleDateFormat(pattern);
    		} else {
    			formatter = DateFormat.getDateTimeInstance();
    		}
    		dateString = formatter.format(new Date());
    	} catch (IllegalArgumentException iae) {
    		// Ignore
    	}
   		dateExampleLabel.setText(Msg.get("ui.example") + ": " + dateString);
    }

    /**
     * Sets the initial control states, wires every listener and enabling rule, builds the tabs and
     * panels, then registers translations, context help and the details-field change notice.
     */
    private void jbInit() throws Exception {
    	// Shrinks both components' fonts by two points, but never below 10.
    	makeSmaller(dateExampleLabel);
    	makeSmaller(dateAndTimePatternsLink);
    	// When Config's language changes, the empty-field hint shows the new locale's default
    	// date-time pattern and the example is redrawn to match.
    	Config.getConfig().bind("language", pce -> {
    		datePattern.getEditorComponent().setBackgroundText(((SimpleDateFormat)DateFormat.getDateTimeInstance()).toPattern());
    		updateDateExample();
    	});
    	// Each edit of the pattern re-renders the example at once.
    	datePattern.getEditorComponent().onChange(de -> {
    		updateDateExample();
    	});
    	// These states are set before loadPreferences runs in the constructor, so values read from
    	// the file or Config can replace them.
    	expandedMainSettings.setSelected(true);
    	rememberSignIn.setSelected(true);
    	restorePreviousSettings.setSelected(true);
    	cleanOutputFiles.setSelected(true);
    	synchronizeOutputDirectory.setSelected(true);
    	thumbnailsInFileChooser.setSelected(true);
    	zipstreaming.setSelected(true);
    	
    	// Restores the chosen details fields to file name, title and caption, in that order.
    	detailsViewFieldsResetButton.addActionListener(ae -> {
    		detailsViewFields.setContent(new Config.FieldType[] {Config.FieldType.fileName, Config.FieldType.title, Config.FieldType.caption});
    	});

    	// Keeps the checkbox in step when checkSpelling is changed on Config from elsewhere; the
    	// new value is cast to Boolean.
    	Config.getConfig().addPropertyChangeListener("checkSpelling", pce -> {
    		checkSpelling.setSelected((Boolean)pce.getNewValue());
    	});

		// Only a click that turns spelling on does anything. If the spell checker rejects the
		// interpreted language's locale with IllegalArgumentException, a dictionary download for
		// that language is started instead.
		checkSpelling.addActionListener(ae -> {
    		if (checkSpelling.isSelected()) {
    			File dictionariesDir = new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
    			String lang = Config.getConfig().getInterpretedLanguage();
    			try {
    				SpellChecker.setCurrentLocale(new Locale(lang));
    			} catch (IllegalArgumentException ex) {
	    			SpellCheckerUtils.downloadDictionary(checkSpelling, lang);
    			}
    		}
    	});
    	// Server-based preview disables the local URL controls and enables the port controls.
    	// Manifest encryption enables the password controls, the progress-dialog option is enabled
    	// only for external preview mode, and metadata indexing depends on album-object indexing.
    	ComponentUtilities.whenSelectedDisable(serverBasedPreview, localServerURLLabel, localServerURL);
    	ComponentUtilities.whenSelectedEnable(encryptManifest, manifestPasswordLabel, manifestPassword);
    	ComponentUtilities.whenSelectedEnable(serverBasedPreview, previewServerPortLabel, previewServerPort);
    	ComponentUtilities.whenEqualsEnable(previewMode, Config.PreviewMode.external, closeProgressDialog);
    	ComponentUtilities.whenSelectedEnable(indexAlbumObjects, indexMetadata);
    	
    	// Chooses at most the eighth entry, or the last one when fewer processors exist.
    	cpuCores.setSelectedIndex(Math.min(cpuCores.getItemCount()-1, 7));
    	// Any click, ticking or unticking, clears the record of notifications already shown. A
    	// failure of the preferences store is rethrown as an unchecked exception.
    	showTipOfTheDay.addActionListener(e -> {
            try {
                JNotification.forgetAllShown();
            } catch (BackingStoreException ex) {
                throw new RuntimeException(ex);
            }
    	});

    	// The warning dialog appears only when hard links are switched on, not when they are
    	// switched off.
    	useHardLinks.addActionListener(ae -> {
    		if (useHardLinks.isSelected()) {
    			JOptionPane.showMessageDialog(this,
    					Msg.get("prefs.useHardLinksWarning"),
    					Msg.get("prefs.useHardLinks"),
    					JOptionPane.WARNING_MESSAGE);    				
    		}
    	});
    	
    	myAlbumsSelector.setDirectories(true);
    	webDirectorySelector.setDirectories(true);
    	// The web directory label, field and selector are enabled only while the output location
    	// is set to web.
    	ComponentUtilities.whenEqualsEnable(outputDirectoryLocation, Config.OutputDirectoryLocation.web, webDirectoryLabel, webDirectory, webDirectorySelector);
    	
    	// Saving on album creation forces project backups on. Unticking it leaves the backup
    	// option unchanged.
    	saveOnMakeAlbum.addActionListener(e -> {
    		if (saveOnMakeAlbum.isSelected()) {
    			backupProjects.setSelected(true);
    		}
    	});

        // Both actions hide the dialog first: OK then saves the controls, and Cancel reloads them
        // from the file and Config.
        Action okAction = new AbstractAction(Msg.get("ok")) {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                savePreferences();
            }
        };
        Action cancelAction = new AbstractAction(Msg.get("cancel")) {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                cancelPreferences();
            }
        };
        registerActions(okAction, cancelAction);

    	supportedVideoFormats.setLineWrap(true);
    	supportedVideoFormats.setWrapStyleWord(true);
 
        // The adapter forwards every selection change to language_actionPerformed.
        language.addActionListener(new JPrefsPanel_language_actionAdapter(this));

        // The content pane and most panels use RiverLayout, whose constraint strings such as "br",
        // "p", "tab", "hfill" and "vfill" control line breaks, spacing, tab alignment and filling.
        final Container c = getContentPane();
        c.setLayout(new RiverLayout());

        imagesAVIFReadingPanel.add(decoderAVIFLabel);
        imagesAVIFReadingPanel.add("tab", decoderAVIF);
        imagesAVIFPanel.add("br", imagesAVIFReadingPanel);

        imagesAVIFWritingPanel.add(encoderAVIFLabel);
        imagesAVIFWritingPanel.add("tab", encoderAVIF);
        imagesAVIFPanel.add("p", imagesAVIFWritingPanel);

        // The order of these add calls sets the order of the tabs.
        advancedTabs.add(advancedGeneral);
        advancedTabs.add(imageReadersPanel);
        advancedTabs.add(imageWritersPanel);
        advancedTabs.add(imagesAVIFPanel);
        advanced.add("hfill vfill", advancedTabs);
        
        tabs.add(general);
        tabs.add(explorer);
        tabs.add(projects);
        tabs.add(preview);
        tabs.add(publishing);
        tabs.add(advanced);
        c.add("br hfill vfill", tabs);

        general.add("br", languageLabel);
        general.add("tab", language);
        general.add("br", datePatternLabel);
        general.add("tab", datePattern);
        general.add(dateAndTimePatternsLink);
        general.add("br tab", dateExampleLabel);
        general.add("br", lookAndFeelLabel);
        general.add("tab", lookAndFeelName);
        general.add("br", fontSizeLabel);
        general.add("tab", fontSize);
        general.add("br", loggingLevelLabel);
        general.add("tab", loggingLevel);
        general.add("br", recentProjectsLabel);
        general.add("tab", recentProjects);
        general.add("br hfill", search);
        
        editing.add(writeXmp);
        general.add("br hfill", editing);
        
        JPanel generalOptions = new JPanel(new MigLayout("insets 0,wrap 2"));
        general.add("br hfill", generalOptions);
        generalOptions.add(checkForUpdates);
        generalOptions.add(showWarnings);
        generalOptions.add(rememberWindowBounds);
        generalOptions.add(showTipOfTheDay);
        generalOptions.add(thumbnailsInFileChooser);
        generalOptions.add(backgroundMode);
        generalOptions.add(closeProgressDialog);
        generalOptions.add(checkSpelling);
        generalOptions.add(showOpenHTMLEditorButton);
        // The custom title bar option is added only on Linux.
        if (Platform.isLinux()) {
        	generalOptions.add(customTitleBar);
        }
        
        detailsViewPanel.add("br", availableDetailsViewFieldsLabel);
        detailsViewPanel.add("tab", chosenDetailsViewFieldsLabel);
        detailsViewPanel.add("br", new JScrollPane(detailsViewFields.getSecondaryList(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        detailsViewPanel.add("tab", new JScrollPane(detailsViewFields, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        detailsViewPanel.add("br", dragAndDropWorksLabel);
        detailsViewPanel.add("hfill", Box.createHorizontalGlue());
        detailsViewPanel.add("right", detailsViewFieldsResetButton);
        
        explorer.add("br", fileAddBehaviorLabel);
        explorer.add("tab", fileAddMethod);
        explorer.add("br", thumbnailQualityLabel);
        explorer.add("tab", thumbnailQuality);
        JPanel explorerOpts = new JPanel(new MigLayout("insets 0,wrap 2"));
        explorerOpts.add(cacheThumbnails);
        explorerOpts.add(rememberLastSelectedItem);
        explorerOpts.add(scrollToTop);
        explorer.add("br", explorerOpts);
        explorer.add("br", explorerScrollSpeedLabel);
        explorer.add("tab", explorerScrollSpeed);
        explorer.add(new JLabel("s"));
        explorer.add("p", detailsViewPanel);

        // Both the available list and the chosen list show 12 rows.
        detailsViewFields.getSecondaryList().setVisibleRowCount(12);
        detailsViewFields.setVisibleRowCount(12);
       
        projects.add("br hfill", whenCreatingProjects);
        whenCreatingProjects.add("br", myAlbumsLocationLabel);
        whenCreatingProjects.add("tab hfill", myAlbumsLocation);
        whenCreatingProjects.add(myAlbumsSelector);
        whenCreatingProjects.add("br", outputDirectoryLocationLabel);
        whenCreatingProjects.add(outputDirectoryLocation);
        whenCreatingProjects.add("br", webDirectoryLabel);
        whenCreatingProjects.add("tab hfill", webDirectory);
        whenCreatingProjects.add(webDirectorySelector);
    	projects.add("br", illegalCharactersLabel);
    	projects.add("tab hfill", illegalCharacters);
        projects.add(new JButton(restoreIllegalCharacters));
        
        // On a machine with a single processor, the processor options panel is disabled.
        if (Runtime.getRuntime().availableProcessors() < 2) {
            multipleProcessors.setEnabled(false);
        }
        JPanel albumCheckboxes = new JPanel(new MigLayout("insets 0,wrap 2"));
        projects.add("p hfill", albumCheckboxes);
        albumCheckboxes.add(cleanOutputFiles);
        albumCheckboxes.add(synchronizeOutputDirectory);
        albumCheckboxes.add(includeLifeboatFile);
        albumCheckboxes.add(backupProjects);
        albumCheckboxes.add(saveOnMakeAlbum);
        albumCheckboxes.add(useHardLinks);
        albumCheckboxes.add(compressAudioClips);
        albumCheckboxes.add(prettyPrintJSON);
        
        skins.add(useLayoutHints);
        skins.add("br", restorePreviousSettings);
        projects.add("br hfill", skins);

        preview.add("br", previewModeLabel);
        preview.add("tab", previewMode);
        preview.add("br", serverBasedPreview);
        preview.add("", previewServerPortLabel);
        preview.add("", previewServerPort);
        preview.add("br", localServerURLLabel);
        preview.add("tab", localServerURL);
        
        publishing.add("br", afterPublishingLabel);
        publishing.add("tab", afterPublishAction);
        publishing.add("br", maxSimultaneousTransfersLabel);
        publishing.add("", maxSimultaneousTransfers);
        advancedPublishing.getContentPanel().add(zipstreaming);
        publishing.add("br hfill", advancedPublishing);
        paranoia.getContentPanel().add(encryptManifest);
        paranoia.getContentPanel().add("br", manifestPasswordLabel);
        paranoia.getContentPanel().add("tab", manifestPassword);
        publishing.add("p hfill", paranoia);
        
        search.add(indexAlbumObjects);
        search.add(indexMetadata);
        
        webProxy.add(httpProxyHost);
    	webProxy.add(new JLabel(":"));
    	webProxy.add(httpProxyPort);
    	advancedGeneral.add("hfill", webProxy);
        advancedGeneral.add("p", cpuCoresLabel);
        advancedGeneral.add("tab", cpuCores);
        
        backgroundTasks.add(bgNotificationsLabel);
        backgroundTasks.add(bgNotifications);
        advancedGeneral.add("br hfill", backgroundTasks);
        
        ControlPanel advOpts = new ControlPanel(new MigLayout("insets 0,wrap 2"));
        advOpts.add(useWatchdog);
        advOpts.add(videoSupported);
		// The native file dialog option is offered only on Mac and Linux.
		if (Platform.isMac() || Platform.isLinux()) {
			advOpts.add(useNativeFileDialogs);
		}
        advancedGeneral.add("br", advOpts);

        advancedGeneral.add("p", supportedVideoFormatsLabel);
        advancedGeneral.add("br hfill vfill", new JScrollPane(supportedVideoFormats));

        imageReadersPanel.add("br hfill vfill", new JScrollPane(excludedImageReaders));
        imageWritersPanel.add("br hfill vfill", new JScrollPane(excludedImageWriters));

        // Called once every component has been created and placed, so the translation pass reaches
        // the whole tree.
        Msg.maintainTranslated(this);

        // Installs a help button in the top-right corner and maps each main panel to its own help
        // topic anchor.
        ContextHelp help = ContextHelp.getInstance();
        help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
        help.add(general, "Preferences#General");
        help.add(explorer, "Preferences#Details_view");
        help.add(projects, "Preferences#Album");
        help.add(publishing, "Preferences#Publishing");
        help.add(search, "Preferences#Search");
        help.add(advanced, "Preferences#Advanced");
        help.add(imageReadersPanel, "Preferences#ImageIO");

        // Any add, remove or reorder in the chosen details fields fires "listViewFields". Because
        // the old and new values are both null, PropertyChangeSupport always delivers the event,
        // and listeners must read the list itself.
        detailsViewFields.getModel().addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				firePropertyChange("listViewFields", null, null);
			}
			@Override
			public void intervalRemoved(ListDataEvent e) {
				firePropertyChange("listViewFields", null, null);
			}
			@Override
			public void contentsChanged(ListDataEvent e) {
				firePropertyChange("listViewFields", null, null);
			}
        });
    }

    /**
     * Applies two layers in order: the default project file, if it is set and exists, then Config.
     * Where both supply a control's value, Config is applied last. An unreadable file is ignored,
     * so only Config's values are applied.
     */
    public void loadPreferences() {
        if (AlbumProject.defaultProjectFile!= null && AlbumProject.defaultProjectFile.exists()) {
        	try {
        		Properties props = IO.readPropertyFile(AlbumProject.defaultProjectFile);
        		PropertyBinder.syncUI(props, this);
			} catch (IOException e) {
				// Just do nothing
			}
        }
        BeanBinder.getProperties(Config.getConfig(), this);
    }

    /**
     * Reads every bound control into Properties and writes them into Config. It then reads Config
     * back for those keys and merges the result over the existing file contents, so keys this
     * dialog does not own are kept. For example, a file holding ten keys of which three are edited
     * here is rewritten with all ten, and those three are updated.
     */
    public void savePreferences() {
        FileOutputStream fos = null;
        try {
            Config config = Config.getConfig();
	        Properties visiblePreferences = PropertyBinder.getProperties(this);
	        BeanBinder.setProperties(config, visiblePreferences);

	        Properties allPreferences = BeanBinder.getProperties(config, visiblePreferences);

            Properties props = new Properties();
            if (AlbumProject.defaultProjectFile.exists()) {
            	props = IO.readPropertyFile(AlbumProject.defaultProjectFile);
            }
            props.putAll(allPreferences);

            // The file is written only after the merge above, so a read failure leaves the old
            // file untouched.
            fos = new FileOutputStream(AlbumProject.defaultProjectFile);
            props.store(fos, "MileNix Project");
        } catch (Exception ex) {
            // Any failure is shown in a dialog and echoed in the parent's status bar, and the
            // stream is closed in the finally block even when it was never opened.
            Debug.showErrorDialog(this, ex);
            parent.statusBar.setText(ex.getMessage());
        } finally {
            IO.close(fos);
        }
    }

    /**
     * Discards unsaved edits by applying the file, or empty Properties when the file is missing,
     * and then Config, the same two layers that loadPreferences uses.
     */
    private void cancelPreferences() {
        try {
            Properties props = new Properties();
            if (AlbumProject.defaultProjectFile.exists()) {
            	props = IO.readPropertyFile(AlbumProject.defaultProjectFile);
            }
            PropertyBinder.syncUI(props, this);
            BeanBinder.getProperties(Config.getConfig(), this);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
            parent.statusBar.setText(ex.getMessage());
        }
    }

    /**
     * Entry 0 is the system look-and-feel, labelled with the translated system-default text and
     * keyed by the name derived from its class name. Each installed look-and-feel follows, with
     * its name as both key and label, so three installed entries give an array of four.
     */
    private static Object[] fillLookAndFeels() {
        UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
        Object[] result = new Object[lafInfo.length + 1];
        result[0] = new Item(LaF.getNameFromClassName(UIManager.getSystemLookAndFeelClassName()), Msg.get("prefs.systemDefault"));
        for (int i = 0; i < lafInfo.length; i++) {
            result[i+1] = new Item(lafInfo[i].getName(), lafInfo[i].getName());
        }
        return result;
    }

    /**
     * Lists the values 1 to N for N available processors; for example, 4 processors give 1, 2, 3
     * and 4.
     */
    private static Object[] fillCpuCores() {
        Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.valueOf(i + 1);
        }
        return result;
    }

    /**
     * Acts only when the chosen value differs from Config's language. The UI state is pushed to
     * the engine before the texts are swapped and pulled back afterwards, so user settings survive
     * the rebuild. The cast assumes an Item is selected.
     */
    void language_actionPerformed(ActionEvent e) {
        Item lang = (Item) language.getSelectedItem();
        String newLang = (String)lang.value;
    	Config config = Config.getConfig();
        if (!config.getLanguage().equals(newLang)) {
        	config.setLanguage(newLang);
        	parent.ui2Engine();
            Msg.setTexts();  // Globally change texts!
            parent.setTexts();  // Locally change texts!
        	parent.engine2UI();
        }
    }

	/**
	 * Lowers the font by two points with a floor of 10, so 13 becomes 11 and 11 becomes 10. A font
	 * smaller than 10 is raised to 10.
	 */
	private static void makeSmaller(JComponent comp) {
		float size = comp.getFont().getSize2D() - 2;
		if (size < 10) {
			size = 10;
		}
		comp.setFont(comp.getFont().deriveFont(size));
	}
	
}

/**
 * Forwards action events from the language combo box to the dialog's language handler.
 */
class JPrefsPanel_language_actionAdapter implements java.awt.event.ActionListener {
    JPreferencesWindow adaptee;

    JPrefsPanel_language_actionAdapter(JPreferencesWindow adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.language_actionPerformed(e);
    }
}
