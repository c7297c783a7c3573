/*
 * Stand-in for the read parameters of a native libjpeg-turbo ImageIO plug-in that no package
 * registry serves. No reader hands out this type here, so the program's instanceof test is false.
 */
package it.geosolutions.imageio.plugins.turbojpeg;

import javax.imageio.ImageReadParam;

public class TurboJpegImageReadParam extends ImageReadParam {

    /**
     * Keeps nothing: no reader here hands out this type, so no reader would read the setting.
     */
    public void setApplyColorProfile(boolean applyColorProfile) {
    }
}
