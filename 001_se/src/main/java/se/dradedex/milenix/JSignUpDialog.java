/*
 * Checks the account form locally, then posts the user name, e-mail address and password to the
 * site's signup service. A reply starting with "OK" records success and closes the dialog. Any
 * other reply, or the message of a failed request, is shown in an error box and leaves the dialog
 * open for another try.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.milenix.resty.web.RobustResty;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.util.LambdaAction;

/**
 * Creates a new account at the album site. The site's "signup" service gets the user name, e-mail
 * address and password and answers "OK" when it has created the account; anything else it answers
 * is shown as the reason. isSignupOk tells whether an account was created; the caller then signs
 * in with userName and password.
 */
public class JSignUpDialog extends JSmartDialog {

    private static final String SIGNUP_SERVICE = "signup";
    /**
     * Package visible so the caller can sign in with these after a successful sign-up.
     */
    JTextField userName = new JTextField(24);
    private JTextField email = new JTextField(24);
    JPasswordField password = new JPasswordField(24);
    private JPasswordField repeatPassword = new JPasswordField(24);
    /**
     * Set only when the site's answer starts with "OK". It stays false after cancel or failure.
     */
    private boolean signupOk;

    public JSignUpDialog(MileNixFrame frame) {
        super(frame, true);
        setTitle(Msg.get("upload.createAccount"));
        ControlPanel panel = new ControlPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        panel.add(new JLabel(Msg.get("upload.userName")));
        panel.add("tab hfill", userName);
        panel.add("br", new JLabel(Msg.get("upload.email")));
        panel.add("tab hfill", email);
        panel.add("br", new JLabel(Msg.get("upload.password")));
        panel.add("tab hfill", password);
        panel.add("br", new JLabel(Msg.get("upload.repeatPassword")));
        panel.add("tab hfill", repeatPassword);

        // The first action is the one that sends the form, and the second closes the dialog
        // without creating anything.
        registerActions(new LambdaAction<>(Msg.get("upload.createAccount"), this::signUp),
                new LambdaAction<>(Msg.get("cancel"), this::dispose));
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * True if the site created the account.
     */
    public boolean isSignupOk() {
        return signupOk;
    }

    private void signUp() {
        String error = null;
        // A user name that is only spaces, an address without "@", or an empty password all give
        // the same "fill in all fields" message.
        if (userName.getText().trim().isEmpty() || !email.getText().contains("@") || password.getPassword().length == 0) {
            error = Msg.get("upload.fillInAllFields");
        } else if (!Arrays.equals(password.getPassword(), repeatPassword.getPassword())) {
            error = Msg.get("upload.passwordsDiffer");
        }
        if (error == null) {
            // Insertion order keeps the form fields in the order userName, email, password.
            Map<String, String> form = new LinkedHashMap<>();
            form.put("userName", userName.getText().trim());
            form.put("email", email.getText().trim());
            form.put("password", new String(password.getPassword()));
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                // The service URL is the site's integration URL with "signup" appended. The reply
                // is trimmed before it is checked.
                String answer = new RobustResty().text(URI.create(MileNixSite.getInstance().getIntegrationUrl() + SIGNUP_SERVICE),
                        RobustResty.form(form)).toString().trim();
                // Only the prefix matters, so both "OK" and "OK created" count as success.
                if (answer.startsWith("OK")) {
                    signupOk = true;
                    dispose();
                    // Returning here skips the error box below.
                    return;
                }
                // Any other answer from the site is shown to the user as the reason.
                error = answer;
            } catch (IOException ex) {
                error = ex.getMessage();
            } finally {
                // Restores the normal cursor whether the request succeeded, failed or threw.
                setCursor(Cursor.getDefaultCursor());
            }
        }
        JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
