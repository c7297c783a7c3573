package se.dradedex.milenix;

import io.github.geniot.jortho.FileUserDictionary;
import io.github.geniot.jortho.SpellChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Sets up the spell checker: the dictionaries that come with it, those downloaded into the
 * dictionaries folder of the user's config folder, and the user's own words.
 */
public class SpellCheckerUtils {

    private SpellCheckerUtils() {
    }

    private static File getDictionariesDir() {
        return new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
    }

    /**
     * Registers the built-in and the downloaded dictionaries, the interpreted language first.
     */
    public static void registerDictionaries() {
        String lang = Config.getConfig().getInterpretedLanguage();
        SpellChecker.registerDictionaries(null, lang);
        File[] files = getDictionariesDir().listFiles((dir, name) -> name.matches("dictionary_\\w+\\.ortho"));
        try {
            for (File f : files != null ? files : new File[0]) {
                String fileLang = f.getName().substring("dictionary_".length(), f.getName().length() - ".ortho".length());
                SpellChecker.registerDictionaries(getDictionariesDir().toURI().toURL(), fileLang, lang);
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * The user's words go to the dictionaries folder; words with digits and in capitals pass.
     */
    public static void setDefaults() {
        getDictionariesDir().mkdirs();
        SpellChecker.setUserDictionaryProvider(new FileUserDictionary(getDictionariesDir().getPath()));
        SpellChecker.getOptions().setIgnoreWordsWithNumbers(true);
        SpellChecker.getOptions().setIgnoreAllCapsWords(true);
    }

    /**
     * Downloads the dictionary of the language from the maker's site in the background and
     * switches to it. The check box is off while downloading; it is switched on again if the
     * dictionary could be installed, else the user is told.
     */
    public static void downloadDictionary(JCheckBox checkSpelling, String lang) {
        checkSpelling.setSelected(false);
        checkSpelling.setEnabled(false);
        new Thread("Dictionary download") {
            @Override
            public void run() {
                String name = "dictionary_" + lang + ".ortho";
                try {
                    URLConnection connection = new URL(MileNixSite.getInstance().getHomeUrl() + "/dictionaries/" + name).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(60000);
                    getDictionariesDir().mkdirs();
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, new File(getDictionariesDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    SpellChecker.registerDictionaries(getDictionariesDir().toURI().toURL(), lang, lang);
                    SpellChecker.setCurrentLocale(new Locale(lang));
                    SwingUtilities.invokeLater(() -> checkSpelling.setSelected(true));
                } catch (IOException | IllegalArgumentException ex) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(checkSpelling,
                            Msg.get("prefs.dictionaryDownloadError", lang, ex.toString()), "mileNix", JOptionPane.ERROR_MESSAGE));
                } finally {
                    SwingUtilities.invokeLater(() -> checkSpelling.setEnabled(true));
                }
            }
        }.start();
    }
}
