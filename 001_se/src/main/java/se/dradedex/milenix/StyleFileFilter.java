package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets of a skin's styles folder.
 */
public class StyleFileFilter implements FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isFile() && !f.getName().startsWith(".") && f.getName().toLowerCase().endsWith(".css");
    }
}
