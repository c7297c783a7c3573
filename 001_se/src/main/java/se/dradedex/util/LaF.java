/*
 * Collects look-and-feel themes once, at class load, and answers questions about the look and feel
 * currently installed in UIManager. The static block fills one map from three places in a fixed
 * order: the bundled theme resource, then the program's system/themes directory, then the user's
 * config themes directory. The remaining static helpers only query UIManager: whether the current
 * look and feel is dark or matches an ID, and converting between installed look-and-feel names and
 * class names.
 */
package se.dradedex.util;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.IntelliJTheme;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MiniConfig;

/**
 * Various utils regarding LaF.
 * 
 */
public class LaF {
    
    /**
     * Keyed by theme.name, so a later file whose theme has the same name replaces an earlier
     * entry; user themes load last and override addon and bundled ones.
     */
    private static final Map<String, IntelliJTheme> themes = new HashMap<>();
    
    static {
        IntelliJTheme theme;
        
        // An IOException for one theme file skips only that file; one for the bundled theme stops all further loading.
        try {
            // Add the default theme
            theme = new IntelliJTheme(LaF.class.getResourceAsStream("/themes/one_dark.theme.json"));
            themes.put(theme.name, theme);
            
            // Add addon themes
            File themesDir = new File(Config.getConfig().progDir, "system/themes");
            if (themesDir.exists()) {
                for (File f : themesDir.listFiles((File dir, String name) -> name.endsWith(".json"))) {
                    try {
                        theme = new IntelliJTheme(new FileInputStream(f));
                        themes.put(theme.name, theme);
                    } catch (IOException ex) {
                        Logger.getLogger(LaF.class.getName()).log(Level.SEVERE, f.getPath(), ex);
                    }
                }
            }
            
            // Add further user themes
            themesDir = new File(MiniConfig.getMiniConfig().configDir, "themes");
            if (themesDir.exists()) {
                for (File f : themesDir.listFiles((File dir, String name) -> name.endsWith(".json"))) {
                    try {
                        theme = new IntelliJTheme(new FileInputStream(f));
                        themes.put(theme.name, theme);
                    } catch (IOException ex) {
                        Logger.getLogger(LaF.class.getName()).log(Level.SEVERE, f.getPath(), ex);
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(LaF.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static Map<String, IntelliJTheme> getThemes() {
        // Returns the shared map object itself, not a copy, so changes made by callers affect
        // every later lookup.
        return themes;
    }
    
    /**
     * @return true for example if "Darcula" is included in the LAF string.
     */
    public static boolean isAnyOf(String... ids) {
        String currentID = UIManager.getLookAndFeel().getID();
        for (String id : ids) {
            // Case-sensitive substring test on the ID: with ids "Dark", an ID such as
            // "FlatDarkLaf" matches.
            if (currentID.contains(id)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @return true if the laf currently in effect is a dark one.
     */
    public static boolean isDark() {
        LookAndFeel current = UIManager.getLookAndFeel();
        // FlatLaf themes report darkness themselves; any other look and feel falls back to
        // matching "Darcula" or "Dark" in its ID.
        if (current instanceof FlatLaf) {
            return ((FlatLaf)current).isDark();
        }
        return isAnyOf("Darcula", "Dark");
    }
    
    private static int brightnessOf(Color c) {
        // Plain channel mean with truncating integer division, ranging 0 to 255: (30, 60, 91)
        // gives 181 / 3 = 60.
        return (c.getRed() + c.getGreen() + c.getBlue()) / 3;
    }
    
    public static String getNameFromClassName(String lafClassName) {
        // Linear scan over the installed looks and feels; the first exact match wins, and null
        // means none matched.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getClassName().equals(lafClassName)) {
                return info.getName();
            }
        }
        return null;
    }
    
    public static String getClassNameFromName(String lafName) {
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getName().equals(lafName)) {
                return info.getClassName();
            }
        }
        return null;
    }
}
