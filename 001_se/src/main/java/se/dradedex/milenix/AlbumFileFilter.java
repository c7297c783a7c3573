/*
 * Decides which files and directories under an album source tree an AlbumBean processes, using
 * settings read from the engine when the filter is built. accept tries its rules in a fixed order:
 * control files first, then the ignore pattern and the page extension, then regular files with an
 * extension, and finally anything treated as a directory, which is checked against the output
 * directory and a set of reserved directory names. The constructor that takes only the engine also
 * listens for engine property changes so the output directory stays current. setResDir switches
 * the filter into a mode where page files and unsupported types are let through.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

/**
 * A file filter that is used with an AlbumBean.
 *
 */
public class AlbumFileFilter implements FileFilter, Serializable {
    
    private File outputDir;
    /**
     * Holds lower-cased directory names that are never descended into; it stays empty when no
     * output directory was given.
     */
    private Set ignoreDirs = new HashSet();
    private Pattern ignorePattern;
    private Pattern includePattern;
    String pageExtension;
    private boolean ignoreControlFiles = true;

    private String resDirName;
    private boolean resDir;

    private AlbumBean engine;

    public boolean isIgnoreControlFiles() {
        return ignoreControlFiles;
    }

    public void setIgnoreControlFiles(boolean ignoreControlFiles) {
        this.ignoreControlFiles = ignoreControlFiles;
    }

    public Set<String> getIgnoreDirs() {
        return ignoreDirs;
    }

    public AlbumFileFilter(AlbumBean engine) {
        // Only outputDir is refreshed by this listener; the ignore set, patterns and page
        // extension keep the values read here.
        this(engine, engine.getOutputDir(), engine.getIgnorePattern());
        PropertyChangeListener listener = pce -> {
                    outputDir = engine.getOutputDir();
                };
        engine.addPropertyChangeListener("directory", listener);
        engine.addPropertyChangeListener("outputDirectory", listener);
    }

    /**
     * Create a new AlbumFileFilter
     */
    public AlbumFileFilter(AlbumBean engine, File outputDir, String ignorePattern) {
        this.engine = engine;
        pageExtension = engine.getPageExtension();
        // An empty engine extension falls back to ".html", so accept always has a suffix to test.
        if ( pageExtension.length() == 0 ) {
            pageExtension = ".html";
        }
        if( outputDir != null ) {
            if( "".equals(engine.getDirectory()) ) {
                // No root directory set: keep only the name of the output dir,
                // which makes it relative
                outputDir = new File(outputDir.getName());
            } 
            this.outputDir = outputDir;
            // The resource directory
            resDirName = engine.getResourceDirectory();
            ignoreDirs.add(resDirName.toLowerCase());
            // Old GIFs-files
            ignoreDirs.add("gifs".toLowerCase());
            // The thumbnail directory
            ignoreDirs.add(engine.getThumbnailDirectory().toLowerCase());
            // The slide directory
            ignoreDirs.add(engine.getSlideDirectory().toLowerCase());
            // Old Hi-res directory (high-resolution)
            ignoreDirs.add("hi-res");
        }
        // The ignore pattern must be matched against the whole name, case-insensitively; a null
        // pattern makes Pattern.compile throw.
        this.ignorePattern = Pattern.compile(ignorePattern, Pattern.CASE_INSENSITIVE);

        String ip = engine.getIncludePattern();
        // A null or empty include pattern leaves includePattern null, which means no include
        // filtering.
        if (ip != null && ip.length() > 0) {
            this.includePattern = Pattern.compile(engine.getIncludePattern(), 
                    Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Is this file filter accepting the file. Implements the FileFilter interface.
     */
    @Override
    public boolean accept(File file) {
        String name = file.getName();
        Matcher m = ignorePattern.matcher(name);
        if (name.endsWith(".jap") || name.endsWith(".properties") 
                || name.endsWith(".info") || name.equals(".milenix")
                || name.equals("albumfiles.txt")) {
            // These names are checked before the ignore pattern, so with ignoreControlFiles off
            // they are accepted even if they match it.
            return !ignoreControlFiles;
        } else if ( m.matches() || ( ! resDir && name.endsWith( pageExtension ))) {
            // For example, with the default extension, "index.html" is rejected unless resDir is
            // set.
            return false;
        } else {
            boolean hasDot = name.indexOf('.') != -1;
            // Non-directories with a dot, or existing ones without a dot, count as files; names
            // that neither exist nor have a dot fall through to the directory rules.
            if (!file.isDirectory() && (hasDot || file.exists())) {
                if ( ! hasDot ) {
                    // an existing file without an extension
                    return false;
                }
                if ( includePattern != null ){
                    Matcher includeMatcher = includePattern.matcher(name);
                    if ( includeMatcher.matches() ) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // A file that does not exist yet and has an extension is accepted, since its
                    // type cannot be checked on disk.
                    if ( resDir || ! file.exists() || FileFilters.isFileSupported(file) ) {
                        return true;
                    } else {
                        return FileFilters.hasIcon(file);
                    }
                }
            } else {
                if ( outputDir != null ) {
                    // A relative output dir is rejected by name at any depth, while an absolute
                    // one is only rejected when the path is equal.
                    if ( ! outputDir.isAbsolute() && name.equals(outputDir.getName()) ) {
                        // only reject outputDir by name if it is relative
                        return false;
                    }
                    if ( ignoreDirs.contains( name.toLowerCase() ) || file.equals(outputDir) ) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public boolean isResDir() {
        return resDir;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AlbumFileFilter setResDir(boolean resDir) {
        this.resDir = resDir;
        return this;
    }

}
