/*
 * Builds the skin settings window in a fixed order: the shared controls, then every section and
 * sidebar panel, then the five pages whose tab strips wrap those panels, and last the main tab
 * pane that holds the pages. The order matters because panel and page constructors read this
 * object's fields while they run, and a field not yet assigned would reach them as null. The
 * nested SitePreview renders an HTML sample from the colour pickers and font choices and rebuilds
 * it on each change.
 */
package pridalix;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.Item;

/**
 * The pages of the skin settings: site design, sections, sidebar, advanced settings and custom
 * keys. It holds the controls that several section panels share and creates all section panels,
 * which the pages lay out as tabs.
 */
class SkinPanel extends ControlPanel {
    final Gui gui;
    Icon infoIcon;
    Icon mandatory;

    /**
     * Where the map goes: derived from mapInSections and mapInSidebar (MapSectionPanel,
     * MapBoxPanel) and not shown. Index 0 is neither, 1 in sections, 2 in the sidebar.
     */
    JComboBox _mapPlacement;
    JCheckBox mapInSections;
    JCheckBox mapInSidebar;
    JComboBox folderCaptionPresets;
    JSpinner folderColumns;
    JComboBox folderThumbAspectRatio;
    JCheckBox fixedShapeFolderThumbs;
    JComboBox fontFamily;
    JComboBox headlineFont;
    JComboBox fontSuggestions;
    JComboBox thumbLayout;
    JComboBox thumbAspectRatio;
    JSpinner columns;
    JComboBox thumbGap;
    JComboBox thumbCaptionPresets;
    JTextArea thumbCaptionTemplate;
    SitePreview sitePreview;

    // Site design tabs (SiteTabs)
    ControlPanel colors, typography, topbarTab, heroTab, backgroundMusic;
    /**
     * Unlike the fields above, these panels are created as field initialisers, so they already
     * exist when the constructor body starts and the tab strips can add them as they are.
     */
    ControlPanel layout = new ControlPanel(), footerSettings = new ControlPanel(), sliderTab = new ControlPanel(),
        markNew = new ControlPanel(), rating = new ControlPanel(), extra = new ControlPanel(), social = new ControlPanel(),
        mapSettings = new ControlPanel(), audioClips = new ControlPanel();
    // Section tabs (SectionTabs)
    FolderSectionPanel folders;
    ControlPanel images, map;
    ControlPanel pages = new ControlPanel(), neighboringFolders = new ControlPanel(), commenting = new ControlPanel(),
        customSection = new ControlPanel();
    // Sidebar tabs (SidebarTabs)
    ControlPanel tagCloudBox, filteringBox, searchNewBox, downloadBox, externalLinksBox, mapBox, shoppingCart, feedback,
        facebookBox;
    ControlPanel folderTreeBox = new ControlPanel(), twitterBox = new ControlPanel(), instagramBox = new ControlPanel(),
        customSidebar = new ControlPanel();
    // Pages
    ControlPanel sitePage, sectionsPage, sidebarPage, advancedPage, customKeysPage;
    JTabbedPane mainTabs;

    SkinPanel(Gui gui) {
        super(new BorderLayout());
        this.gui = gui;
        infoIcon = gui.infoIcon;
        // A 16 by 16 icon that other panels, such as the shop settings, reuse to flag required
        // fields.
        mandatory = Gui.svgIcon("mandatory", new Dimension(16, 16));

        _mapPlacement = new JComboBox(new Object[] {"none", "sections", "sidebar"});
        mapInSections = new JCheckBox(gui.getText("ui.showMapInSections"));
        mapInSidebar = new JCheckBox(gui.getText("ui.showMapInSidebar"));
        folderCaptionPresets = gui.folderCaptionPresets;
        // Starts at 3 and allows 1 to 6 in steps of 1.
        folderColumns = new JSpinner(new SpinnerNumberModel(3, 1, 6, 1));
        // Each call builds a new combo box with its own items, so the folder and thumbnail ratio
        // choices are independent.
        folderThumbAspectRatio = aspectRatios();
        fixedShapeFolderThumbs = new JCheckBox(gui.getText("ui.fixedShapeThumbs"), true);
        // Each Item holds a CSS font stack as its value and a short name as its label; the value
        // is what the preview writes into font-family.
        fontFamily = new JComboBox(new Object[] {
            new Item("Arial, Helvetica, sans-serif", "Arial"),
            new Item("'Helvetica Neue', Helvetica, Arial, sans-serif", "Helvetica Neue"),
            new Item("Verdana, Geneva, sans-serif", "Verdana"),
            new Item("Tahoma, Geneva, sans-serif", "Tahoma"),
            new Item("'Trebuchet MS', Helvetica, sans-serif", "Trebuchet MS"),
            new Item("Georgia, 'Times New Roman', serif", "Georgia"),
            new Item("'Times New Roman', Times, serif", "Times New Roman")
        });
        // Editable: any font name may be typed; empty means the text font
        headlineFont = new JComboBox(new Object[] {"", "Montserrat", "Oswald", "Playfair Display", "Raleway", "Lora"});
        // Each value is "text font|headline font"
        fontSuggestions = new JComboBox(new Object[] {
            new Item("", "-"),
            new Item("Arial, Helvetica, sans-serif|Playfair Display", "Arial / Playfair Display"),
            new Item("Georgia, 'Times New Roman', serif|Montserrat", "Georgia / Montserrat"),
            new Item("Verdana, Geneva, sans-serif|Oswald", "Verdana / Oswald"),
            new Item("'Helvetica Neue', Helvetica, Arial, sans-serif|Lora", "Helvetica Neue / Lora")
        });
        fontSuggestions.addActionListener(e -> {
            // The bar is escaped because split takes a regular expression, where a bare bar would
            // split between every character. For example the Verdana entry gives the stack
            // Verdana, Geneva, sans-serif and then Oswald.
            String[] pair = gui.getSelectedValue(fontSuggestions).split("\\|");
            // The first entry's empty value splits into one empty string, so picking it leaves
            // both font choices unchanged.
            if (pair.length == 2) {
                // The text font is chosen through a new Item whose value and label are both the
                // stack taken from the pair.
                fontFamily.setSelectedItem(new Item(pair[0], pair[0]));
                headlineFont.setSelectedItem(pair[1]);
            }
        });
        // Index 0 (grid) is the only layout with a set aspect ratio
        thumbLayout = new JComboBox(new Object[] {
            new Item("grid", gui.getText("ui.grid")),
            new Item("justified", gui.getText("ui.justified")),
            new Item("masonry", gui.getText("ui.masonry"))
        });
        thumbAspectRatio = aspectRatios();
        columns = new JSpinner(new SpinnerNumberModel(4, 1, 10, 1));
        // Values are gap sizes as strings, from 0 up to 12, each with a translated label.
        thumbGap = new JComboBox(new Object[] {
            new Item("0", gui.getText("ui.none")),
            new Item("2", gui.getText("ui.thin")),
            new Item("6", gui.getText("ui.medium")),
            new Item("12", gui.getText("ui.wide"))
        });
        // Values are HTML templates with ${...} placeholders; the empty value is labelled none and
        // the comment marker is the entry labelled custom.
        thumbCaptionPresets = new JComboBox(new Object[] {
            new Item("<h6>${title}</h6>", gui.getText("ui.title")),
            new Item("<h6>${title}</h6>\n<div class=\"comment\">${commentShort}</div>", gui.getText("ui.titleAndComment")),
            new Item("", gui.getText("ui.none")),
            new Item("<!--custom-->", gui.getText("ui.custom"))
        });
        // Seeded from the preset selected at creation, the first one, so the template starts as
        // the title heading.
        thumbCaptionTemplate = new JSmartTextArea(gui.getSelectedValue(thumbCaptionPresets));
        // Created after fontFamily and headlineFont because its constructor registers a monitor on
        // both, and before the pages because SitePreviewPanel takes its view.
        sitePreview = new SitePreview();

        typography = new TypographyPanel(this);
        colors = new PageDesignPanel(gui, new BorderLayout());
        topbarTab = new NavigationPanel(gui);
        heroTab = new HeaderPanel(gui);
        backgroundMusic = new AudioPanel(gui);
        folders = new FolderSectionPanel(this);
        // Runs once the folder panel exists, filling its caption template from the preset selected
        // in the shared gui combo box.
        folders.folderCaptionTemplate.setText(gui.getSelectedValue(folderCaptionPresets));
        images = new ImagesSectionPanel(this);
        map = new MapSectionPanel(this);
        tagCloudBox = new TagCloudPanel(this);
        filteringBox = new FilteringPanel(this);
        searchNewBox = new SearchNewPanel(this);
        downloadBox = new DownloadPanel(this);
        externalLinksBox = new ExternalLinksPanel(this);
        mapBox = new MapBoxPanel(this);
        shoppingCart = new ShoppingCartPanel(this);
        feedback = new FeedbackPanel(this);
        facebookBox = new FacebookBoxPanel(this);

        // Pages come after all the panels they show, since SiteTabs and SidebarTabs wrap or add
        // those fields while being constructed; SitePage and SidebarPage cast their layout to
        // BorderLayout, hence the fresh BorderLayout arguments.
        sitePage = new SitePage(this, new BorderLayout());
        sectionsPage = new SectionsPage(this, new BorderLayout());
        sidebarPage = new SidebarPage(this, new BorderLayout());
        advancedPage = new AdvancedPage(this);
        customKeysPage = new CustomKeysPage(this);
        mainTabs = new JTabbedPane();
        mainTabs.addTab(gui.getText("ui.site"), sitePage);
        mainTabs.addTab(gui.getText("ui.sections"), sectionsPage);
        mainTabs.addTab(gui.getText("ui.sidebar"), sidebarPage);
        mainTabs.addTab(gui.getText("ui.advanced"), advancedPage);
        mainTabs.addTab(gui.getText("ui.customKeys"), customKeysPage);
        add(mainTabs);
    }

    /**
     * Values are width divided by height with up to three decimals: 4 : 3 is 4/3 = 1.333, 16 : 9
     * is 1.778 and the portrait 3 : 4 is 0.75.
     */
    private JComboBox aspectRatios() {
        return new JComboBox(new Object[] {
            new Item("1.0", "1 : 1"),
            new Item("1.333", "4 : 3"),
            new Item("1.5", "3 : 2"),
            new Item("1.778", "16 : 9"),
            new Item("0.75", "3 : 4")
        });
    }

    /**
     * A sketch of a page in the chosen colours and fonts, redrawn when any of them changes.
     */
    class SitePreview {
        private final JEditorPane view = new JEditorPane("text/html", "");

        SitePreview() {
            view.setEditable(false);
            for (JColorSelector cs : new JColorSelector[] {gui.pageBgColorPicker, gui.pageFgColorPicker,
                    gui.pageHeadingColorPicker, gui.pageLinkColorPicker, gui.boxBgColorPicker, gui.boxFgColorPicker}) {
                // Each of the six colour pickers triggers a full redraw when its color property
                // changes.
                cs.addPropertyChangeListener("color", e -> update());
            }
            StateMonitor.monitoring(fontFamily, headlineFont).onChange(src -> update());
        }

        JComponent getView() {
            return view;
        }

        /**
         * Rebuilds the whole document each time: body background, text colour and font stack, a
         * heading in the heading colour, a paragraph whose link uses the link colour, and a
         * one-cell table in the box colours. An empty headline font adds no font-family to the
         * heading, so it inherits the body stack; choosing Oswald adds font-family:Oswald to it.
         */
        private void update() {
            // String.valueOf turns an empty selection into the text null instead of throwing.
            String headline = String.valueOf(headlineFont.getSelectedItem());
            view.setText("<html><body style=\"margin:0;background-color:" + gui.pageBgColorPicker.getHTMLColor()
                + ";color:" + gui.pageFgColorPicker.getHTMLColor() + ";font-family:" + gui.getSelectedValue(fontFamily) + "\">"
                + "<div style=\"margin:16px\"><h1 style=\"color:" + gui.pageHeadingColorPicker.getHTMLColor()
                + (headline.isEmpty() ? "" : ";font-family:" + headline) + "\">" + gui.getText("ui.title") + "</h1>"
                + "<p>" + gui.getText("ui.text") + " <a href=\"#\" style=\"color:" + gui.pageLinkColorPicker.getHTMLColor() + "\">"
                + gui.getText("ui.link") + "</a></p>"
                + "<table width=\"100%\" cellpadding=\"8\"><tr><td style=\"background-color:" + gui.boxBgColorPicker.getHTMLColor()
                + ";color:" + gui.boxFgColorPicker.getHTMLColor() + "\">" + gui.getText("ui.boxes") + "</td></tr></table>"
                + "</div></body></html>");
        }
    }
}
