package se.dradedex.milenix;

import java.beans.PropertyChangeListener;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * The program's licence state. Without a valid licence the program is the free version, with its
 * limits. Changes are told as the property changes "licenseValid" and "identified" (the licence
 * holder became known or unknown).
 */
public interface LicenseManager {

    boolean isLicenseValid();

    /** The licence validity, for binding */
    ReadOnlyBooleanProperty licenseValidProperty();

    /** The licence holder's user id, -1 when no holder is identified */
    int getUserId();

    /** Whether the user donated under the former scheme, which lets albums leave out backlinks */
    boolean isOldDonor();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String property, PropertyChangeListener listener);
}
