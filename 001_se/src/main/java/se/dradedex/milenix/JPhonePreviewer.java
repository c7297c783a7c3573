package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.component.JQRComponent;

/**
 * Previews an album page as a phone shows it: the page in a phone sized web view, and beside it a
 * QR code of the address, to open the page on a real phone on the same network.
 */
public class JPhonePreviewer extends JDialog {

    /** Portrait screen of a common phone, in CSS pixels */
    private static final Dimension SCREEN = new Dimension(390, 760);

    private JPhonePreviewer(Window owner, URL url) {
        super(owner, Msg.get("ui.phonePreviewer"), ModalityType.MODELESS);
        JFXPanel fxPanel = new JFXPanel();
        fxPanel.setPreferredSize(SCREEN);
        JPanel phone = new JPanel(new BorderLayout());
        phone.setBackground(Color.black);
        phone.setBorder(BorderFactory.createMatteBorder(40, 12, 50, 12, Color.black));
        phone.add(fxPanel);
        Platform.runLater(() -> {
            WebView view = new WebView();
            // Makes pages choose their mobile layout
            view.getEngine().setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1");
            view.getEngine().load(url.toExternalForm());
            fxPanel.setScene(new Scene(view));
        });
        JPanel qr = new JPanel(new BorderLayout(0, 8));
        qr.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        qr.add(new JQRComponent(url.toExternalForm()), BorderLayout.NORTH);
        JLabel address = new JLabel("<html><div style='width:180px'>" + url + "</div></html>");
        qr.add(address, BorderLayout.CENTER);
        getContentPane().add(phone, BorderLayout.CENTER);
        getContentPane().add(qr, BorderLayout.EAST);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Shows the page of an http(s) address in a phone previewer window.
     *
     * @param owner the window owning the previewer
     * @param relativeTo the component the previewer is placed over
     */
    public static void showDialog(Window owner, Component relativeTo, URL url) {
        JavaFXInit.ensureInitialzed();
        JPhonePreviewer previewer = new JPhonePreviewer(owner, url);
        previewer.setLocationRelativeTo(relativeTo);
        previewer.setVisible(true);
    }
}
