package se.dradedex.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class NetUtil {

    private NetUtil() {
    }

    /**
     * The address of this host as text, or the loopback address when the host name does not
     * resolve.
     */
    public static String getLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
