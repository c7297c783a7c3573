package se.dradedex.milenix;

import java.util.HashSet;

import se.dradedex.net.JettyHttpServer;

/**
 * The local web server that serves albums for previews, one share per project. It starts with
 * no shares; without a port set, it takes a free one.
 */
public class PreviewServer extends JettyHttpServer {

    public PreviewServer() {
        setShares(new HashSet<>());
    }

    /** The port listened on: once started, also the free one taken when none was set */
    @Override
    public int getPort() {
        return connector.getLocalPort() > 0 ? connector.getLocalPort() : super.getPort();
    }
}
