package se.dradedex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Set;

/**
 * Texts read from .properties files, such as texts/texts.properties and its translations
 * texts/texts_de.properties or texts/texts_pt_BR.properties, in a folder or among a class's
 * resources. A text missing in the locale's file is taken from the file of the language, and
 * then from the base file. Files are read as UTF-8, or as ISO-8859-1 if they are not valid
 * UTF-8.
 */
public class SmartResourceBundle {

    private final String baseName;
    private final Map<String, String> texts = new HashMap<>();
    private Locale locale;

    /** Reads one candidate file: returns null if there is no such file */
    private interface Source {
        InputStream open(String name) throws IOException;
    }

    private SmartResourceBundle(String baseName, Locale locale, Source source) {
        this.baseName = baseName;
        boolean found = false;
        for (Locale l : new LinkedHashSet<>(Arrays.asList(Locale.ROOT, new Locale(locale.getLanguage()),
                new Locale(locale.getLanguage(), locale.getCountry()), locale))) {
            String suffix = l.toString();
            try (InputStream in = source.open(baseName + (suffix.isEmpty() ? "" : "_" + suffix) + ".properties")) {
                if (in != null) {
                    PropertyResourceBundle bundle = new PropertyResourceBundle(in);
                    for (String key : bundle.keySet()) {
                        texts.put(key, bundle.getString(key));
                    }
                    found = true;
                    this.locale = l == Locale.ROOT ? null : l;
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        if (!found) {
            throw new MissingResourceException("No bundle " + baseName + " for " + locale, baseName, "");
        }
    }

    /**
     * The bundle of the default locale in a folder, e.g. getBundle(progDir, "texts/texts").
     *
     * @throws MissingResourceException if there is no file of the bundle
     */
    public static SmartResourceBundle getBundle(File dir, String baseName) {
        return getBundle(dir, baseName, Locale.getDefault());
    }

    public static SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {
        return new SmartResourceBundle(baseName, locale, name -> {
            File f = new File(dir, name);
            return f.isFile() ? new FileInputStream(f) : null;
        });
    }

    /**
     * The bundle of the default locale among the resources of a class's package, e.g.
     * getBundle(caller, "texts/texts") for se/dradedex/explorer/texts/texts.properties.
     *
     * @throws MissingResourceException if there is no file of the bundle
     */
    public static SmartResourceBundle getBundle(Class<?> caller, String baseName) {
        return new SmartResourceBundle(baseName, Locale.getDefault(), name -> {
            URL url = caller.getResource(name);
            return url != null ? url.openStream() : null;
        });
    }

    /**
     * @throws MissingResourceException if there is no such text
     */
    public String getString(String key) {
        String text = texts.get(key);
        if (text == null) {
            throw new MissingResourceException("No text " + key + " in " + baseName, baseName, key);
        }
        return text;
    }

    /**
     * True if the bundle has a text for the key.
     */
    public boolean isTranslated(String key) {
        return texts.containsKey(key);
    }

    public Set<String> getKeys() {
        return texts.keySet();
    }

    /**
     * The locale of the most specific file read, or null if only the base file was found.
     */
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return baseName + (locale != null ? "_" + locale : "");
    }
}
