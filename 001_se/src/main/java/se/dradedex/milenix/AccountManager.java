package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.milenix.resty.web.RobustResty;

/**
 * The user's account profiles, kept in the file accounts.properties of the user's config folder.
 * Every change of the list is saved and told to the account manager listeners.
 */
public class AccountManager {

    private static AccountManager instance;

    private final File file = Config.getConfigFile("accounts.properties", ".milenix-accounts.properties");
    private final DefaultListModel<AccountProfile> accounts = new DefaultListModel<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * The state of an account at the maker's hosting, such as "usage" and "quota" in kilobytes and
     * "giftCards".
     */
    public static class AccountStatus extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;
    }

    private AccountManager() {
        if (file.exists()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
                for (int i = 0; props.containsKey("account." + i + ".name"); i++) {
                    accounts.addElement(AccountProfile.load(props, "account." + i + "."));
                }
            } catch (IOException | IllegalArgumentException ex) {
                MileNix.logger.log(Level.WARNING, "Couldn't read the account profiles of " + file, ex);
            }
        }
        accounts.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                accountsChanged();
            }

            public void intervalRemoved(ListDataEvent e) {
                accountsChanged();
            }

            public void contentsChanged(ListDataEvent e) {
                accountsChanged();
            }
        });
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** The profiles, in the order shown to the user; changes to the list are saved. */
    public DefaultListModel<AccountProfile> getAccounts() {
        return accounts;
    }

    public boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    public void addAccount(AccountProfile ap) {
        accounts.addElement(ap);
    }

    /** Runs the listener after every change of the list of profiles. */
    public void addAccountManagerListener(Runnable listener) {
        listeners.add(listener);
    }

    private void accountsChanged() {
        save();
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private void save() {
        Properties props = new Properties();
        for (int i = 0; i < accounts.size(); i++) {
            accounts.get(i).store(props, "account." + i + ".");
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "MileNix account profiles");
        } catch (IOException ex) {
            MileNix.logger.log(Level.WARNING, "Couldn't save the account profiles to " + file, ex);
        }
    }

    /** The profile of that name, or null */
    public AccountProfile findAccountByName(String name) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getName().equals(name)) {
                return accounts.get(i);
            }
        }
        return null;
    }

    /**
     * The profile the album publishes to: the one the engine names, else the first; null without
     * profiles.
     */
    public AccountProfile findCurrentAccount(AlbumBean engine) {
        AccountProfile ap = findAccountByName(engine.getAccountProfileName());
        return ap != null || accounts.isEmpty() ? ap : accounts.get(0);
    }

    /** The profile of the maker's hosting with that user name, or null */
    public AccountProfile findMileNixAccountByUserName(String userName) {
        for (int i = 0; i < accounts.size(); i++) {
            AccountProfile ap = accounts.get(i);
            if (ap.isMyjalbum() && ap.getFtpUser().equals(userName)) {
                return ap;
            }
        }
        return null;
    }

    /** The first profile of the maker's hosting, or null */
    public AccountProfile getFirstMyjalbumAccount() {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).isMyjalbum()) {
                return accounts.get(i);
            }
        }
        return null;
    }

    public static String getCid(AccountProfile ap) {
        return ap.getCid();
    }

    /**
     * The id by which the maker's pages know a user, for their addresses: the user name with a
     * digest of name and password, URL-safe Base64, so that the password itself never travels.
     */
    public static String getCid(String userName, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
            String cid = userName + ":" + HexFormat.of().formatHex(digest);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(cid.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex); // every Java has SHA-256
        }
    }

    /**
     * The account's state at the maker's hosting, as the site's "account-status" service tells it
     * for the user's cid: one "key=value" line per field.
     */
    public static AccountStatus getMilenixAccountStatus(String userName, String password) throws IOException {
        String answer = new RobustResty().text(MileNixSite.getInstance().getIntegrationUrl() + "account-status?cid="
                + getCid(userName, password)).toString();
        Properties fields = new Properties();
        fields.load(new StringReader(answer));
        AccountStatus status = new AccountStatus();
        fields.forEach((key, value) -> status.put((String) key, (String) value));
        return status;
    }
}
