package pridalix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.MissingResourceException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.DeferredJSVGIcon;
import se.dradedex.component.JAlphaColorSelector;
import se.dradedex.component.JColorSelector;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;
import se.dradedex.util.Item;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.VersionNumber;

/**
 * The settings GUI of the pridalix skin: the skin's "mainClass". The program makes it with the
 * no-argument constructor on the skin loading thread and calls {@link #init}, which shows it as the
 * skin tab of the settings window. The skin variables are bound to the like-named fields of this
 * panel and of the panels nested in it (the pages of {@link SkinPanel}).
 */
public class Gui extends ControlPanel implements MileNixPlugin {

    static final Icon colorsIcon = icon("color");
    static final Icon siteIcon = icon("site");
    static final Icon designIcon = icon("design");

    /** The skin's texts (texts/texts*.properties of the skin folder), or the program's */
    final SmartResourceBundle texts = loadTexts();
    final MileNixFrame window = MileNixContext.getInstance().getFrame();
    final VersionNumber milenixVersion = new VersionNumber(AlbumBean.getInternalVersion());
    final boolean commercialUseAllowed = MileNixContext.getInstance().getLicenseManager().isLicenseValid();
    /**
     * Buttons added here can't be turned on without commercial use allowed: such a change is
     * undone at once, and while the skin is ready a notice tells why.
     */
    final StateMonitor commercialMonitor = new StateMonitor().onChange(src -> {
        if (!commercialUseAllowed && src instanceof AbstractButton b && b.isSelected()) {
            b.setSelected(false);
            if (isSkinReady()) {
                JOptionPane.showMessageDialog(window, getText("ui.onlyForLicensedUseInfo"));
            }
        }
    });
    final Border emptyBorder = BorderFactory.createEmptyBorder();
    final Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    final Icon infoIcon = svgIcon("info", new Dimension(16, 16));
    private volatile boolean skinReady;

    // Header (HeaderPanel)
    JComboBox heroType = new JComboBox(new Object[] {
        new Item("none", getText("ui.none")),
        new Item("color", getText("ui.color")),
        new Item("image", getText("ui.image")),
        new Item("imageBlurred", getText("ui.blurredImage"))
    });
    JCheckBox heroImageDesaturate = new JCheckBox(getText("ui.desaturate"));
    JSpinner heroMinHeight = new JSpinner(new SpinnerNumberModel(240, 0, 1200, 20));
    JComboBox titlePlacement = new JComboBox(new Object[] {
        new Item("left", getText("ui.left")),
        new Item("center", getText("ui.center")),
        new Item("right", getText("ui.right"))
    });
    // Each preset's value is its template; "<!--custom-->" lets the template be edited.
    JComboBox titleCaptionPresets = new JComboBox(new Object[] {
        new Item("<h1>${title}</h1>\n<div class=\"description\">${description}</div>", getText("ui.titleAndDescription")),
        new Item("<h1>${title}</h1>", getText("ui.title")),
        new Item("<!--custom-->", getText("ui.custom"))
    });
    JTextArea titleCaptionTemplate = new JSmartTextArea(getSelectedValue(titleCaptionPresets));
    JTextArea heroEditor = new JSmartTextArea(6, 40);

    // Page design (PageDesignPanel)
    JColorSelector pageBgColorPicker = colorSelector(new JColorSelector(), "#ffffff");
    JColorSelector pageFgColorPicker = colorSelector(new JColorSelector(), "#444444");
    JColorSelector pageHeadingColorPicker = colorSelector(new JColorSelector(), "#222222");
    JColorSelector pageLinkColorPicker = colorSelector(new JColorSelector(), "#1a73c8");
    JColorSelector uiColorPicker = colorSelector(new JColorSelector(), "#333333");
    JColorSelector boxBgColorPicker = colorSelector(new JColorSelector(), "#f4f4f4");
    JColorSelector boxFgColorPicker = colorSelector(new JColorSelector(), "#444444");
    JComboBox boxShadow = new JComboBox(new Object[] {
        new Item("none", getText("ui.none")),
        new Item("small", getText("ui.small")),
        new Item("medium", getText("ui.medium")),
        new Item("large", getText("ui.large"))
    });
    JColorSelector overlayColors = colorSelector(new JAlphaColorSelector(), "#e6111111");
    // Index 0 means explicit buttons; the others show the controls over the image.
    JComboBox lightboxDisplayControls = new JComboBox(new Object[] {
        new Item("buttons", getText("ui.buttons")),
        new Item("overlay", getText("ui.overlay"))
    });
    JSpinner lightboxControlsOpacity = new JSpinner(new SpinnerNumberModel(50, 0, 100, 10));
    JComboBox navArrowSize = new JComboBox(new Object[] {
        new Item("small", getText("ui.small")),
        new Item("medium", getText("ui.medium")),
        new Item("large", getText("ui.large"))
    });
    JComboBox navArrowThickness = new JComboBox(new Object[] {
        new Item("thin", getText("ui.thin")),
        new Item("normal", getText("ui.normal")),
        new Item("thick", getText("ui.thick"))
    });
    JComboBox navArrowShape = new JComboBox(new Object[] {
        new Item("circle", getText("ui.circle")),
        new Item("square", getText("ui.square")),
        new Item("none", getText("ui.none"))
    });

    // Folders: the same combo box is the folderCaptionPresets of SkinPanel
    JComboBox folderCaptionPresets = new JComboBox(new Object[] {
        new Item("<h3>${title} <span class=\"date\">${folderModDate}</span></h3>\n<div class=\"comment\">${commentShort}</div>", getText("ui.titleDateAndComment")),
        new Item("<h3>${title}</h3>", getText("ui.title")),
        new Item("<!--custom-->", getText("ui.custom"))
    });

    /** The pages of the settings */
    SkinPanel skinPanel;

    public Gui() {
        super(new BorderLayout());
        skinPanel = new SkinPanel(this);
        add(skinPanel);
    }

    /**
     * Shows this GUI in the settings window. It is ready once the program has put the skin
     * variables into it, which happens on the event thread before anything queued after it.
     */
    @Override
    public void init(PluginContext context) {
        window.setSkinUI(this);
        SwingUtilities.invokeLater(() -> skinReady = true);
    }

    /**
     * False while the GUI is being built and filled with the stored variables.
     */
    boolean isSkinReady() {
        return skinReady;
    }

    String getText(String key) {
        return texts.isTranslated(key) ? texts.getString(key) : Msg.get(key);
    }

    /**
     * The value of the selected item of a combo box of {@link Item}s, or the item's text.
     */
    String getSelectedValue(JComboBox cb) {
        Object sel = cb.getSelectedItem();
        return sel instanceof Item ? String.valueOf(((Item) sel).value) : String.valueOf(sel);
    }

    /** An icon of the skin: icons/NAME.svg beside this class, 24x24 */
    static Icon icon(String name) {
        return svgIcon(name, new Dimension(24, 24));
    }

    static Icon svgIcon(String name, Dimension size) {
        DeferredJSVGIcon icon = new DeferredJSVGIcon(Gui.class, "icons/" + name + ".svg");
        icon.setIconSize(size.width, size.height);
        return icon;
    }

    private static JColorSelector colorSelector(JColorSelector cs, String color) {
        cs.setColor(color);
        return cs;
    }

    /**
     * The UI texts are looked up in the skin's texts folder, as the album texts are; lacking
     * them, in the program's texts.
     */
    private static SmartResourceBundle loadTexts() {
        try {
            return SmartResourceBundle.getBundle(new File(MileNixContext.getInstance().getEngine().getSkinDir(), "texts"), "texts");
        } catch (MissingResourceException ex) {
            return Msg.getResourceBundle();
        }
    }
}
