package se.dradedex.milenix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Signing in to the maker's service, whose account gives hosting and the album inbox. The service
 * can't be reached from this build: every sign-in fails and the user stays signed out, so no user
 * name or password of a session is known. A change of the state is told as the property change
 * "signIn".
 */
public class SignInManager {

    private static SignInManager instance;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /** The fields of the sign-in dialog */
    final JTextField userName = new JTextField(20);
    final JPasswordField password = new JPasswordField(20);
    /** Run once the next sign-in is confirmed */
    private Runnable onConfirmedSignIn;

    /** Signs in with the user name and password of the fields. */
    final Action signInAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The service can't be reached, so the sign-in is refused and what was to follow it
            // is dropped.
            onConfirmedSignIn = null;
            password.setText("");
            JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(),
                    "Signing in to the MileNix service isn't possible from this version of MileNix. You remain signed out.",
                    Msg.get("ui.signIn"), JOptionPane.WARNING_MESSAGE);
        }
    };

    public static synchronized SignInManager getInstance() {
        if (instance == null) {
            instance = new SignInManager();
        }
        return instance;
    }

    /** Always false: sign-in fails (see the class comment). */
    public boolean isSignedIn() {
        return false;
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
        password.setText("");
        onConfirmedSignIn = null;
        pcs.firePropertyChange("signIn", wasSignedIn, false);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(property, listener);
    }
}
