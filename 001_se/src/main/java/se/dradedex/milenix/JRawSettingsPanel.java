package se.dradedex.milenix;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import net.milenix.jlibraw.RAWImageReadParam;

/**
 * Tab of the edit view with the RAW development settings of a camera RAW image: fast decoding
 * at half size, and going back to the album's defaults. It adds itself to the edit panel and is
 * shown while a RAW image is edited; changes can be undone.
 */
public class JRawSettingsPanel extends JEditTabPanel {

    private final JCheckBox halfSize = new JCheckBox(Msg.get("edit.rawHalfSize"));
    private final JButton resetButton = new JButton(Msg.get("edit.rawReset"));
    private AlbumObjectImpl ao;

    public JRawSettingsPanel(PluginContext context) {
        super(Msg.get("ui.rawSettings"));
        getContentPanel().add(halfSize);
        getContentPanel().add("br", resetButton);
        halfSize.addActionListener(e -> {
            RAWImageReadParam last = ao.getRAWSettings();
            RAWImageReadParam p = last != null ? (RAWImageReadParam) last.clone() : new RAWImageReadParam();
            int s = halfSize.isSelected() ? 2 : 1;
            p.setSourceSubsampling(s, s, 0, 0);
            apply(p, last);
        });
        resetButton.addActionListener(e -> apply(null, ao.getRAWSettings()));
        joinEditPanel();
    }

    @Override
    public void setAlbumObject(AlbumObject ao) {
        boolean raw = false;
        try {
            raw = ao instanceof AlbumObjectImpl && ao.getCategory() == Category.image && ao.getFile().exists()
                    && ao.getImageInfo().isRaw();
        } catch (IOException ex) {
            // Not readable, so no RAW settings
        }
        this.ao = raw ? (AlbumObjectImpl) ao : null;
        setVisible(raw);
        if (raw) {
            RAWImageReadParam p = this.ao.getRAWSettings();
            halfSize.setSelected(p != null && p.getSourceXSubsampling() > 1);
            resetButton.setEnabled(p != null);
        }
    }

    private void apply(RAWImageReadParam settings, RAWImageReadParam last) {
        ao.setRAWSettings(settings, last);
        resetButton.setEnabled(settings != null);
        ao.updateRepresentingIcon();
        editPanel.reload();
    }
}
