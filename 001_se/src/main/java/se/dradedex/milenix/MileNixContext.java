package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.dradedex.explorer.MileNixExplorer;

/**
 * The program-wide context: the main window (none in console mode), the current album engine
 * and explorer, the album object factory, the licence manager and the plug-ins' context.
 * Setting the engine fires the property change "engine".
 */
public class MileNixContext {

    private static MileNixContext instance;

    private static LicenseManager licenseManager;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final PluginContext pluginContext = new PluginContext();
    private MileNixFrame frame;
    private MileNixExplorer explorer;
    private AlbumBean engine;
    private AlbumObjectFactory albumObjectFactory;

    /**
     * The context of the program; it has no frame until the main window has taken it.
     */
    public static synchronized MileNixContext getInstance() {
        if (instance == null) {
            instance = new MileNixContext();
        }
        return instance;
    }

    /**
     * The context of the given main window.
     */
    public static synchronized MileNixContext getInstance(MileNixFrame frame) {
        getInstance().frame = frame;
        return instance;
    }

    /**
     * A context without a main window, for the console version.
     */
    public static synchronized MileNixContext getConsoleInstance() {
        return getInstance().frame == null ? instance : new MileNixContext();
    }

    public MileNixFrame getFrame() {
        return frame;
    }

    public void setExplorer(MileNixExplorer explorer) {
        this.explorer = explorer;
    }

    public AlbumBean getEngine() {
        return engine;
    }

    public void setEngine(AlbumBean engine) {
        AlbumBean old = this.engine;
        this.engine = engine;
        pcs.firePropertyChange("engine", old, engine);
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectFactory;
    }

    public void setAlbumObjectfactory(AlbumObjectFactory factory) {
        this.albumObjectFactory = factory;
    }

    /**
     * The licence manager, shared by all contexts.
     */
    public LicenseManager getLicenseManager() {
        synchronized (MileNixContext.class) {
            if (licenseManager == null) {
                licenseManager = new LicenseManagerImpl();
            }
            return licenseManager;
        }
    }

    public PluginContext getPluginContext() {
        return pluginContext;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }
}
