package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import se.dradedex.milenix.Msg;

/**
 * Asks what to do with a file added to a folder that already has an object of that name: replace
 * it, skip the file or keep both. buttonPressed tells the answer after the (modal) dialog closes;
 * it stays null if the dialog was closed without an answer.
 */
public class JCopyWarningDialog extends JDialog {

    public final JButton replaceButton = new JButton(Msg.get("ui.replace"));
    public final JButton dontReplaceButton = new JButton(Msg.get("ui.dontReplace"));
    public final JButton keepBothButton = new JButton(Msg.get("ui.keepBoth"));
    public final JCheckBox applyToAll = new JCheckBox(Msg.get("ui.applyToAll"));
    public JButton buttonPressed;

    public JCopyWarningDialog(Frame owner, String title, File file) {
        super(owner, title, true);
        JPanel content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        content.add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), BorderLayout.WEST);
        content.add(new JLabel(Msg.get("ui.fileExistsWarning", file.getName())), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(applyToAll);
        for (JButton b : new JButton[] { keepBothButton, dontReplaceButton, replaceButton }) {
            b.addActionListener(e -> {
                buttonPressed = b;
                setVisible(false);
            });
            buttons.add(b);
        }
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(keepBothButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }
}
