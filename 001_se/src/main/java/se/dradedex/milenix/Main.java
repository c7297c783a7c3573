package se.dradedex.milenix;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class path helpers for loading the program's, plug-ins' and skins' libraries.
 */
public class Main {

    private Main() {
    }

    /**
     * Returns the jar and zip files of a folder, in name order, as URLs for a class loader. A
     * folder that can't be listed gives an empty list.
     */
    public static List<URL> buildURLList(File dir) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar") || name.toLowerCase().endsWith(".zip"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                urls.add(f.toURI().toURL());
            }
        }
        return urls;
    }
}
