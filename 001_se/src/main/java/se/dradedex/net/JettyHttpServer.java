/*
 * Wraps an embedded Jetty server that has one connector and a mutable handler collection.
 * setShares rebuilds that collection from scratch: one context per active share, each serving
 * files from the share's local path, optionally behind HTTP basic authentication, plus a root
 * context holding the ping servlet. Contexts added while the server is running are started at
 * once, so shares can be changed without a restart. start registers a JVM shutdown hook that stops
 * the server and stop removes it again. A static block silences all of Jetty's own logging.
 */
package se.dradedex.net;

import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.SameFileAliasChecker;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;

public class JettyHttpServer {

    public static final String PING_SERVLET_URI = "/PingServlet";
    /**
     * The server and its connector are created together, and the host and port accessors read and
     * write this connector.
     */
    protected Server server = new Server();
    protected ServerConnector connector = new ServerConnector(server);
    /**
     * Replaced by setShares with the caller's own set, so getShares hands back that same object.
     */
    private Set<Share> shares = new TreeSet<Share>();
    // Shutdown hook that stops the Jetty Server when JVM shuts down.
    private Thread stopServerHook;

    static {
        // Installs a logger that discards every message and returns itself for any name, so all
        // Jetty loggers in this JVM stay silent and debug is reported as off.
        Log.setLog(new Logger() {

            @Override
            public String getName() {
                return "No logger";
            }

            @Override
            public void warn(String msg, Object... args) {
            }

            @Override
            public void warn(Throwable thrown) {
            }

            @Override
            public void warn(String msg, Throwable thrown) {
            }

            @Override
            public void info(String msg, Object... args) {
            }

            @Override
            public void info(Throwable thrown) {
            }

            @Override
            public void info(String msg, Throwable thrown) {
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            @Override
            public void setDebugEnabled(boolean enabled) {
            }

            @Override
            public void debug(String msg, Object... args) {
            }

            @Override
            public void debug(String msg, long value) {
            }

            @Override
            public void debug(Throwable thrown) {
            }

            @Override
            public void debug(String msg, Throwable thrown) {
            }

            @Override
            public Logger getLogger(String name) {
                return this;
            }

            @Override
            public void ignore(Throwable ignored) {
            }
        });
    }

    public JettyHttpServer() {
        // Idle timeout is in milliseconds, so connections idle for 30 seconds are closed.
        connector.setIdleTimeout(30000);
        server.addConnector(connector);
        // The true flag makes the collection mutable while running, which setShares needs in order
        // to swap handlers on a live server.
        server.setHandler(new HandlerCollection(true));
    }

    public String getHost() {
        return connector.getHost();
    }
    
    public void setHost(String host) {
        connector.setHost(host);
    }

    public void setPort(int port) {
        connector.setPort(port);
    }

    public int getPort() {
        return connector.getPort();
    }

    /**
     * Builds a security handler holding one user in the role "users", with a constraint that
     * demands that role for every path under the context, using the given realm name.
     */
    private static SecurityHandler basicAuth(String userName, String password, String realm) {
        
        HashLoginService l = new HashLoginService();
        UserStore userStore = new UserStore();
        userStore.addUser(userName, new Password(password), new String[]{"users"});         
        l.setUserStore(userStore);
        l.setName(realm);

        Constraint constraint = new Constraint("BASIC", "users");
        constraint.setAuthenticate(true);

        ConstraintMapping constraintMapping = new ConstraintMapping();
        constraintMapping.setConstraint(constraint);
        constraintMapping.setPathSpec("/*");

        ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
        csh.setAuthenticator(new BasicAuthenticator());
        csh.setRealmName(realm);
        csh.addConstraintMapping(constraintMapping);
        csh.setLoginService(l);

        return csh;

    }
    
    public void setShares(Set<Share> shares) {
        // No cache-control value is passed, so resource handlers keep their default headers.
        setShares(shares, null);
    }

    public void setShares(Set<Share> shares, String cacheControl) {
        this.shares = shares;

        new PingServlet();
        HandlerCollection hc = (HandlerCollection) server.getHandler();

        // Every handler from the previous call is dropped, including the old root context, so each
        // call replaces the whole set rather than adding to it.
        for (Handler h : hc.getChildHandlers()) {
            hc.removeHandler(h);
        }

        // Shares are visited in the iteration order of the given set.
        for (Share share : shares) {
            // Inactive shares get no context at all, so their URIs are not served.
            if (!share.active) {
                continue;
            }
            ServletContextHandler sch = new ServletContextHandler();
            sch.setContextPath(share.uri);
            sch.setResourceBase(share.localPath);
            sch.getMimeTypes().addMimeMapping("avif", "image/avif");
            // With directory listings off, requests for a folder are not answered with its
            // contents.
            sch.addAliasCheck(new SameFileAliasChecker());
            ResourceHandler rh = new ResourceHandler();
            rh.setDirAllowed(false);
            if (cacheControl != null) {
                rh.setCacheControl(cacheControl);
            }
            // Protection applies only when the flag, user name and password are all present; if
            // either credential is null the share is served without a login.
            if (share.passwordProtect && share.userName != null && share.password != null) {
                // The share URI doubles as the realm name shown in the login prompt.
                SecurityHandler sh = basicAuth(share.userName, share.password, share.uri);
                // The security handler sits inside the context, in front of the resources, so
                // authentication runs before any file is served.
                sh.setHandler(rh);
                sch.setSecurityHandler(sh);
            } else {
                sch.setHandler(rh);
            }
            hc.addHandler(sch);
            // A handler added to a running server is not started by it, so it is started here; a
            // failure is logged as severe and the loop goes on with the next share.
            if (server.isStarted()) {
                try {
                    sch.start();
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(JettyHttpServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        // The root context is always rebuilt, even when no share is active, so the ping servlet
        // stays reachable, and it keeps no sessions.
        ServletContextHandler servletTest = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        servletTest.setContextPath("/");
        // The system temp directory only serves as the resource base for this context.
        servletTest.setResourceBase(System.getProperty("java.io.tmpdir"));
        servletTest.getMimeTypes().addMimeMapping("avif", "image/avif");
        // Root context that serves the ping servlet
        servletTest.addServlet(PingServlet.class, PING_SERVLET_URI);
        hc.addHandler(servletTest);
        if (server.isStarted()) {
            try {
                servletTest.start();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(JettyHttpServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Retreive the shares.
     *
     */
    public Set<Share> getShares() {
        return shares;
    }

    /**
     * Start the Jetty Server.
     *
     * @throws Exception if the server could not start
     */
    public void start() throws Exception {
        server.start();
        // The hook is kept in a field so stop can unregister it; any exception raised while
        // stopping at JVM exit is swallowed.
        stopServerHook = new Thread() {
            @Override
            public void run() {
                try {
                    server.stop();
                } catch (Exception e) {
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(stopServerHook);
    }

    /**
     * Stop the Jetty Server.
     *
     */
    public void stop() throws Exception {
        server.stop();
        // The check covers a stop without an earlier start; clearing the field afterwards lets a
        // later start register a fresh hook.
        if (stopServerHook != null) {
            Runtime.getRuntime().removeShutdownHook(stopServerHook);
        }
        stopServerHook = null;
    }

    /**
     * Has the Jetty Server started?
     *
     * @return true once the server is started.
     */
    public boolean isRunning() {
        // Reports true only once startup has finished, not while the server is still starting or
        // stopping.
        return server.isStarted();
    }

}
