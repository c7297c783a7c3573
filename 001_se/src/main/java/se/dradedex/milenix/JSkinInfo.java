/*
 * Shows facts about the current project's skin in a dialog whose content is rebuilt by refresh
 * every time it becomes visible. With no engine, it shows only a "no skin loaded" line. Otherwise
 * it shows labelled rows, an optional description and preview, and a link to the skin's page on
 * the album site.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;

/**
 * Information about the skin of the current project: name, version, author, description, the
 * preview of the style in use and the skin's page. Refreshed each time it is shown.
 */
public class JSkinInfo extends JSmartDialog {

    private final MileNixContext context;
    private final ControlPanel content = new ControlPanel();

    public JSkinInfo(MileNixContext context) {
        super(context.getFrame());
        this.context = context;
        setTitle(Msg.get("skinInfo.title"));
        content.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        getContentPane().add(content, BorderLayout.CENTER);
    }

    /**
     * Rebuilding before showing lets the dialog follow skin or style changes made since it was
     * last open.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            refresh();
        }
        super.setVisible(visible);
    }

    private void refresh() {
        // Clears the previous rows so repeated showing does not stack them.
        content.removeAll();
        AlbumBean engine = context.getEngine();
        if (engine == null) {
            content.add(new JLabel(Msg.get("ui.noSkinLoaded")));
        } else {
            File skinDir = engine.getSkinDir();
            SkinProperties sp = engine.getSkinProperties();
            addRow("skinInfo.name", engine.getSkin());
            // Unlike the other rows, the version is converted with toString, so it needs the skin
            // properties to have a version.
            addRow("skinInfo.version", sp.getVersion().toString());
            addRow("skinInfo.style", engine.getStyle());
            addRow("skinInfo.author", sp.getProperty("author"));
            addRow("skinInfo.location", skinDir.getAbsolutePath());
            String description = sp.getProperty("description");
            if (description != null) {
                JSmartTextArea text = new JSmartTextArea(4, 36);
                text.setText(description);
                text.setEditable(false);
                text.setLineWrap(true);
                text.setWrapStyleWord(true);
                // Long descriptions wrap at word boundaries and scroll inside a four-line area.
                content.add("p hfill", new JScrollPane(text));
            }
            // The preview is for the style in use, and is left out when none is found.
            ImageIcon preview = new SkinInfo(skinDir, false).getPreview(engine.getStyle());
            if (preview != null) {
                content.add("p center", new JLabel(preview));
            }
            // Spaces in the skin name become %20 so the link is a valid URL. For example, "My
            // Skin" gives ".../My%20Skin".
            String page = MileNixSite.getInstance().getSkinsUrl() + "/" + engine.getSkin().replace(" ", "%20");
            content.add("p", new JLinkLabel(page, Msg.get("skinInfo.skinPage")));
        }
        content.revalidate();
        // Packing after every rebuild sizes the dialog to the new content.
        pack();
    }

    private void addRow(String key, String value) {
        // Rows with a null or empty value are left out completely, label included.
        if (value != null && !value.isEmpty()) {
            content.add("br", new JLabel(Msg.get(key) + ":"));
            content.add("tab", new JLabel(value));
        }
    }
}
