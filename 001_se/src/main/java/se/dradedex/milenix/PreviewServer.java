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
}
