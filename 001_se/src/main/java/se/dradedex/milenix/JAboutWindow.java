/*
 * Builds the About dialog once, in its constructor: a ControlPanel of labels with the program
 * version, the Java runtime, the operating system, the configuration folder and the home link,
 * above a Close button. Nothing is refreshed later; a new dialog reads the values again.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JSmartDialog;

/**
 * The "About" box: program version, the Java runtime and system it runs on, and a link to the
 * program's web site.
 */
public class JAboutWindow extends JSmartDialog {

    public JAboutWindow(MileNixFrame frame) {
        super(frame, Msg.get("ui.aboutMenu"));
        ControlPanel info = new ControlPanel();
        info.setBorder(BorderFactory.createEmptyBorder(12, 16, 6, 16));
        JLabel name = new JLabel("mileNix " + AlbumBean.getInternalVersion(), Icons.big("dor-32-gradient"), JLabel.LEFT);
        // Bold, and six points larger than the label's default font size.
        name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() + 6));
        info.add(name);
        info.add("p", new JLabel("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
        info.add("br", new JLabel(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")));
        info.add("br", new JLabel(Msg.get("ui.configDirectory") + ": " + MiniConfig.getMiniConfig().configDir));
        String home = MileNixSite.getInstance().getHomeUrl();
        info.add("p", new JLinkLabel(home, home));

        JPanel buttons = new JPanel();
        JButton close = new JButton(new AbstractAction(Msg.get("close")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposes the dialog rather than hiding it, so each About box is built anew.
                dispose();
            }
        });
        buttons.add(close);
        getContentPane().add(info, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Close is the default button, so pressing Enter disposes the dialog.
        getRootPane().setDefaultButton(close);
        // The size is fixed; pack() then fits the window to its content.
        setResizable(false);
        pack();
    }
}
