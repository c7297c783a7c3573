/*
 * Builds a share view for one album at a time. The constructor lays out the labels, the QR panel
 * and the three buttons once, and updateAlbumInformation fills them for each album. The buttons
 * read the albumURL and title fields when clicked, so they act on the album given last. The
 * thumbnail loads on a SwingWorker and is shown only if no other album was given in the meantime.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import edu.stanford.ejalbert.BrowserLauncher;

import net.milenix.component.JQRComponent;

import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Shares a published album: shows its title, thumbnail, address and a QR code of the address,
 * with buttons to copy the address, open the album and mail a link to it.
 */
public class JSharePanel extends JPanel {

    private final MileNixContext context;
    private final JLabel titleLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel thumbnailLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel urlLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel qrPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    private String albumURL;
    private String title;

    public JSharePanel(MileNixContext context) {
        super(new BorderLayout(0, 12));
        this.context = context;
        setBackground(MileNixColor.text);
        setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        titleLabel.setFont(titleLabel.getFont().deriveFont(20f));
        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setOpaque(false);
        qrPanel.setOpaque(false);
        center.add(thumbnailLabel, BorderLayout.NORTH);
        center.add(urlLabel, BorderLayout.CENTER);
        center.add(qrPanel, BorderLayout.SOUTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttons.setOpaque(false);
        JButton copy = new JButton(Msg.get("ui.copyLink"));
        // Copies the address held in the field at click time, as set by the last
        // updateAlbumInformation call.
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(albumURL), null));
        JButton open = new JButton(Msg.get("ui.viewAlbum"));
        open.addActionListener(e -> browse(albumURL));
        JButton mail = new JButton(Msg.get("ui.email"));
        // Opens the mail client with the title as subject and the address as body, both
        // percent-encoded.
        mail.addActionListener(e -> browse("mailto:?subject=" + encode(title) + "&body=" + encode(albumURL)));
        buttons.add(copy);
        buttons.add(open);
        buttons.add(mail);
        add(titleLabel, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private static String encode(String s) {
        // Spaces become %20 rather than the form-style +, since the result goes into a mailto URI,
        // so "My album" becomes My%20album; a null string is encoded as empty.
        return URLEncoder.encode(s != null ? s : "", StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void browse(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(context.getFrame(), ex);
        }
    }

    /**
     * Shows the album with the given address and title; thumbnailPath is the path of the album's
     * thumbnail relative to the address, or null.
     */
    public void updateAlbumInformation(String albumURL, String title, String thumbnailPath) {
        this.albumURL = albumURL;
        this.title = title;
        titleLabel.setText(title);
        urlLabel.setText(albumURL);
        // The old QR code is removed so that only the code for the new address is shown.
        qrPanel.removeAll();
        qrPanel.add(new JQRComponent(albumURL));
        // The previous thumbnail is cleared at once, so no stale image stays while the new one
        // loads or if it fails.
        thumbnailLabel.setIcon(null);
        if (thumbnailPath != null) {
            new SwingWorker<ImageIcon, Void>() {
                @Override
                protected ImageIcon doInBackground() throws Exception {
                    // The trailing slash keeps the last path segment when resolving: .../album/
                    // with thumbs/a.jpg gives .../album/thumbs/a.jpg, whereas .../album would give
                    // .../thumbs/a.jpg.
                    String base = albumURL.endsWith("/") ? albumURL : albumURL + "/";
                    URL url = URI.create(base).resolve(thumbnailPath).toURL();
                    return new ImageIcon(url);
                }

                @Override
                protected void done() {
                    try {
                        // The captured parameter is compared with the current field, so a
                        // thumbnail that arrives after another album was shown is dropped.
                        if (albumURL.equals(JSharePanel.this.albumURL)) {
                            thumbnailLabel.setIcon(get());
                        }
                    } catch (Exception ex) {
                        // No thumbnail is shown when it can't be had
                    }
                }
            }.execute();
        }
        revalidate();
        repaint();
    }
}
