package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JOptionPane;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * The licence manager of the program. A licence is activated with the user identification code
 * (UIC) of a purchase, which only the maker's licence server can confirm. That server can't be
 * reached from this build, so every activation is refused: the program stays the free version and
 * no licence holder is identified.
 */
public class LicenseManagerImpl implements LicenseManager {

    private static final String REFUSED = "ui.licenseServerUnreachable";

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final ReadOnlyBooleanWrapper licenseValid = new ReadOnlyBooleanWrapper(this, "licenseValid", false);

    @Override
    public boolean isLicenseValid() {
        return licenseValid.get();
    }

    @Override
    public ReadOnlyBooleanProperty licenseValidProperty() {
        return licenseValid.getReadOnlyProperty();
    }

    /**
     * -1: holders are identified by the licence server only.
     */
    @Override
    public int getUserId() {
        return -1;
    }

    /**
     * Donor records are kept by the licence server only, so none is known here.
     */
    @Override
    public boolean isOldDonor() {
        return false;
    }

    /**
     * The licence holder's name, null while no holder is identified.
     */
    public String getUserName() {
        return null;
    }

    /**
     * The UIC of the valid licence, null without one.
     */
    public String getUIC() {
        return null;
    }

    /**
     * Whether the licence also covers the given program version, so that updating to it is free.
     */
    public boolean isLicenseValidFor(String version) {
        return isLicenseValid();
    }

    /**
     * Asks for the UIC and tries to activate the licence with it.
     */
    public void activateLicense() {
        MileNixFrame frame = MileNixContext.getInstance().getFrame();
        String uic = JOptionPane.showInputDialog(frame, Msg.get("ui.userIdentificationCode"), Msg.get("ui.activateLicense"), JOptionPane.QUESTION_MESSAGE);
        if (uic != null && !uic.trim().isEmpty() && !activateLicense(uic.trim())) {
            JOptionPane.showMessageDialog(frame, Msg.get(REFUSED), Msg.get("ui.activateLicense"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Activates the licence of the UIC, as the licence server confirms it. The server can't be
     * reached, so the code is refused and false returned; the licence state is unchanged.
     */
    public boolean activateLicense(String uic) {
        if (MileNixContext.getInstance().getFrame() == null) {
            System.err.println(Msg.get(REFUSED));
        } else {
            MileNix.logger.warning(Msg.get(REFUSED));
        }
        return false;
    }

    /**
     * Frees the licence from this computer: forgets the licence and its holder.
     */
    public void detachLicense() {
        boolean wasValid = isLicenseValid();
        licenseValid.set(false);
        pcs.firePropertyChange("licenseValid", wasValid, false);
        pcs.firePropertyChange("identified", null, Boolean.FALSE);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(property, listener);
    }
}
