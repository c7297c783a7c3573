package se.dradedex.milenix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.milenix.resty.web.RobustResty;

import se.dradedex.tags.ElementException;

/**
 * Signing in to the maker's service, whose account gives hosting and the album inbox. The site's
 * "signin" service gets the user name and password and answers "OK" when they are right; anything
 * else it answers is shown as the reason. The signed-in user's name and password are kept for the
 * session, and the user's hosting is added to the account profiles if it isn't there. A change of
 * the state is told as the property change "signIn".
 */
public class SignInManager {

    private static final String SIGNIN_SERVICE = "signin";
    private static SignInManager instance;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /** The fields of the sign-in dialog */
    final JTextField userName = new JTextField(20);
    final JPasswordField password = new JPasswordField(20);
    /** Run once the next sign-in is confirmed */
    private Runnable onConfirmedSignIn;
    private boolean signedIn;

    /** Signs in with the user name and password of the fields. */
    final Action signInAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            Map<String, String> form = new LinkedHashMap<>();
            form.put("userName", userName.getText().trim());
            form.put("password", new String(password.getPassword()));
            String answer;
            try {
                answer = new RobustResty().text(URI.create(MileNixSite.getTrueInstance().getIntegrationUrl() + SIGNIN_SERVICE),
                        RobustResty.form(form)).toString().trim();
            } catch (IOException | ElementException ex) {
                answer = ex.toString();
            }
            Runnable next = onConfirmedSignIn;
            onConfirmedSignIn = null;
            if (!answer.startsWith("OK")) {
                // A refused sign-in drops what was to follow it.
                password.setText("");
                JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(), answer,
                        Msg.get("ui.signIn"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            userName.setText(userName.getText().trim());
            signedIn = true;
            AccountManager accounts = AccountManager.getInstance();
            if (accounts.findMileNixAccountByUserName(getUserName()) == null) {
                accounts.addAccount(CollaborationBean.getSignedInAccountProfile());
            }
            pcs.firePropertyChange("signIn", false, true);
            if (next != null) {
                next.run();
            }
        }
    };

    public static synchronized SignInManager getInstance() {
        if (instance == null) {
            instance = new SignInManager();
        }
        return instance;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /** The signed-in user's name, null when signed out */
    public String getUserName() {
        return isSignedIn() ? userName.getText() : null;
    }

    /** The signed-in user's password, null when signed out */
    public String getPassword() {
        return isSignedIn() ? new String(password.getPassword()) : null;
    }

    public void setOnConfirmedSignIn(Runnable onConfirmedSignIn) {
        this.onConfirmedSignIn = onConfirmedSignIn;
    }

    /**
     * Asks for user name and password and signs in with them; cancelling drops what was to follow
     * the sign-in.
     */
    public void showDialog() {
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 2));
        panel.add(new JLabel(Msg.get("ui.userName")));
        panel.add(userName);
        panel.add(new JLabel(Msg.get("ui.password")));
        panel.add(password);
        int answer = JOptionPane.showConfirmDialog(MileNixContext.getInstance().getFrame(), panel,
                Msg.get("ui.signIn"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION) {
            signInAction.actionPerformed(null);
        } else {
            onConfirmedSignIn = null;
        }
    }

    /**
     * Ends the session and forgets its password.
     */
    public void doSignOut() {
        boolean wasSignedIn = isSignedIn();
        signedIn = false;
        password.setText("");
        onConfirmedSignIn = null;
        pcs.firePropertyChange("signIn", wasSignedIn, false);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(property, listener);
    }
}
