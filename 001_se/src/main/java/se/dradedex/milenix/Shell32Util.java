/*
 * Finds a Windows known folder by running reg query on the Shell Folders key; each getter passes
 * its value name to getShellFolder, which reads the path out of the command's output.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Windows only: the user's known folders, as the shell records them in the registry.
 */
public class Shell32Util {

    private static final String SHELL_FOLDERS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

    private Shell32Util() {
    }

    public static String getMyPicturesPath() throws IOException {
        return getShellFolder("My Pictures");
    }

    public static String getMyMusicPath() throws IOException {
        return getShellFolder("My Music");
    }

    public static String getDesktopPath() throws IOException {
        return getShellFolder("Desktop");
    }

    private static String getShellFolder(String name) throws IOException {
        // Error output is merged into standard output so one reader drains both streams.
        Process p = new ProcessBuilder("reg", "query", SHELL_FOLDERS, "/v", name).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                int i = line.indexOf("REG_SZ");
                if (i >= 0 && line.trim().startsWith(name)) {
                    // For the line "    Desktop    REG_SZ    C:\Users\me\Desktop" this returns
                    // "C:\Users\me\Desktop".
                    return line.substring(i + "REG_SZ".length()).trim();
                }
            }
        }
        // Reached when no output line matches, such as when reg reports the value as missing.
        throw new IOException("No shell folder " + name);
    }
}
