/*
 * Edit tab that turns the GPano XMP properties of a JPEG image on or off and sets its initial view
 * heading. setAlbumObject decides whether the shown object can be edited and loads the controls
 * from its XMP data. Every later change of the check box or spinner calls save, which writes the
 * properties back and saves the XMP at once. The loading flag stops the listener calls caused by
 * loading from writing back.
 */
package se.dradedex.milenix;

import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import se.dradedex.util.Debug;

/**
 * Tab of the edit view that marks a JPEG image as a photo sphere (an equirectangular 360 degree
 * panorama) and sets the direction it is first viewed in. The settings are the image's own GPano
 * XMP data, which skins and panorama viewers read. It adds itself to the edit panel and is shown
 * while an image is edited.
 */
public class JPhotoSphereSettingsPanel extends JEditTabPanel {

    private final JCheckBox photoSphere = new JCheckBox(Msg.get("edit.photoSphere"));
    private final JLabel headingLabel = new JLabel(Msg.get("edit.initialViewHeading"));
    /**
     * Heading in whole degrees from 0 to 359, in steps of 5.
     */
    private final JSpinner heading = new JSpinner(new SpinnerNumberModel(0, 0, 359, 5));
    /**
     * Null while the tab is hidden, so save does nothing then.
     */
    private AlbumObject ao;
    private boolean loading;

    public JPhotoSphereSettingsPanel(PluginContext context) {
        super(Msg.get("edit.photoSphereSettings"));
        getContentPanel().add(photoSphere);
        getContentPanel().add("br", headingLabel);
        getContentPanel().add(heading);
        photoSphere.addActionListener(e -> save());
        heading.addChangeListener(e -> save());
        joinEditPanel();
    }

    @Override
    public void setAlbumObject(AlbumObject ao) {
        // Only images with an XMP manager and a file name ending in .jpg or .jpeg, in any case,
        // are editable; photo.JPEG passes, while photo.png hides the tab.
        boolean editable = ao != null && ao.getCategory() == Category.image && ao.getXmpManager() != null
                && ao.getFile().getName().toLowerCase().matches(".*\\.jpe?g");
        this.ao = editable ? ao : null;
        setVisible(editable);
        if (editable) {
            loading = true;
            try {
                photoSphere.setSelected(PhotoSphere.isPhotoSphere(ao));
                Double h = ao.getXmpManager().getXMPMeta().getPropertyDouble(PhotoSphere.NS_GPANO, "InitialViewHeadingDegrees");
                // The stored heading is rounded and wrapped, so 359.6 becomes 360 and then 0; with
                // no stored value the spinner shows 0.
                heading.setValue(h != null ? (int) Math.round(h) % 360 : 0);
            } catch (XMPException ex) {
                // XMP data that can't be read shows heading 0.
                heading.setValue(0);
            } finally {
                loading = false;
            }
            // The heading can only be edited while the image is marked as a photo sphere.
            headingLabel.setEnabled(photoSphere.isSelected());
            heading.setEnabled(photoSphere.isSelected());
        }
    }

    /**
     * Writes the settings into the image's XMP data.
     */
    private void save() {
        if (ao == null || loading) {
            return;
        }
        headingLabel.setEnabled(photoSphere.isSelected());
        heading.setEnabled(photoSphere.isSelected());
        try {
            // Registers the GPano prefix for the namespace before any property is written under
            // it.
            XMPMetaFactory.getSchemaRegistry().registerNamespace(PhotoSphere.NS_GPANO, "GPano");
            XMPMeta meta = ao.getXmpManager().getXMPMeta();
            if (photoSphere.isSelected()) {
                meta.setProperty(PhotoSphere.NS_GPANO, "ProjectionType", "equirectangular");
                meta.setPropertyBoolean(PhotoSphere.NS_GPANO, "UsePanoramaViewer", true);
                // The spinner's number model was built from ints, so its value is an Integer.
                meta.setPropertyInteger(PhotoSphere.NS_GPANO, "InitialViewHeadingDegrees", (Integer) heading.getValue());
            } else {
                // Unchecking removes each of the three properties that checking sets.
                meta.deleteProperty(PhotoSphere.NS_GPANO, "ProjectionType");
                meta.deleteProperty(PhotoSphere.NS_GPANO, "UsePanoramaViewer");
                meta.deleteProperty(PhotoSphere.NS_GPANO, "InitialViewHeadingDegrees");
            }
            ao.getXmpManager().save();
        } catch (XMPException | IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }
}
