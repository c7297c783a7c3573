package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

/**
 * The album making engine as seen from outside: where the images are, where the album goes, which
 * skin and style it is made with, the variables handed to the skin, and the making itself.
 * Implemented by {@link AlbumBean}.
 */
public interface AlbumEngine {

    public void setDirectory( String newDirectory );

    public String getDirectory();

    public void setOutputDirectory( String newOutputDirectory );

    public String getOutputDirectory();

    public void setSkin( String newSkin );

    public String getSkin();

    public void setStyle( String newStyle );

    public String getStyle();

    public void setAppendImages( boolean newAppendImages );

    public boolean isAppendImages();

    /**
     * Limits the number of images processed.
     */
    public void setLimit( int limit );

    public void setUserVariables( Map newUserVariables );

    public Map getUserVariables();

    public void setSkinVariables( Map newSkinVariables );

    public Map getSkinVariables();

    /**
     * Sets the engine's bean properties from the given properties.
     */
    public void setProperties( Properties props );

    /**
     * Adds the global variables of the engine to the given map.
     */
    public void addGlobals( Map vars, boolean fullPreparation );

    /**
     * Registers the variables of the given file, as the album output directory sees them.
     */
    public void registerVariables( File file, File outputDir ) throws IOException, ScriptException;

    public MakeResult makeAlbum()
            throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException;

    /**
     * Makes the album, only processing what has changed.
     */
    public MakeResult smartMakeAlbum()
            throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException;

    public void addAlbumBeanListener( AlbumBeanListener listener );

    public void removeAlbumBeanListener( AlbumBeanListener listener );

}
