package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.util.Debug;

/**
 * Edits a web location of an album: the address it links to and the address of an image
 * representing it. The image is fetched when its address is entered. Used in the edit view of a
 * web location and, through openDialog, to add a new web location to a folder.
 */
public class JWebLocationEditPanel extends ControlPanel {

    private final AlbumObject folder;
    private final int insertIndex;
    private final JTextField targetURI = new JTextField(36);
    private final JTextField imageURL = new JTextField(36);
    private final JLabel imageLabel = new JLabel();
    private final List<ActionListener> listeners = new ArrayList<>();
    private BufferedImage image;
    private String loadedImageURL = "";

    /**
     * @param folder the folder the web location is (or is to be) in
     * @param insertIndex where a new web location goes in the folder
     */
    public JWebLocationEditPanel(AlbumObject folder, int insertIndex) {
        this.folder = folder;
        this.insertIndex = insertIndex;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(new JLabel(Msg.get("edit.webAddress")));
        add("tab hfill", targetURI);
        add("br", new JLabel(Msg.get("edit.imageAddress")));
        add("tab hfill", imageURL);
        add("br tab", imageLabel);
        targetURI.addActionListener(e -> fireChange());
        targetURI.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                fireChange();
            }
        });
        imageURL.addActionListener(e -> loadImage());
        imageURL.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!getImageURL().equals(loadedImageURL)) {
                    loadImage();
                }
            }
        });
    }

    public String getTargetURI() {
        return targetURI.getText().trim();
    }

    public void setTargetURI(String uri) {
        targetURI.setText(uri);
    }

    public String getImageURL() {
        return imageURL.getText().trim();
    }

    public void setImageURL(String url) {
        imageURL.setText(url);
        loadedImageURL = getImageURL();
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        if (image == null) {
            imageLabel.setIcon(null);
        } else {
            // Shown within 240 x 160
            double scale = Math.min(1, Math.min(240.0 / image.getWidth(), 160.0 / image.getHeight()));
            imageLabel.setIcon(new ImageIcon(image.getScaledInstance((int) Math.max(1, image.getWidth() * scale),
                    (int) Math.max(1, image.getHeight() * scale), Image.SCALE_SMOOTH)));
        }
        revalidate();
    }

    /**
     * The listener is told when the user has changed the address or the image.
     */
    public void onChange(ActionListener l) {
        listeners.add(l);
    }

    private void fireChange() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "change");
        listeners.forEach(l -> l.actionPerformed(e));
    }

    /**
     * Fetches the image of the image address in the background, then tells the listeners.
     */
    private void loadImage() {
        String address = getImageURL();
        loadedImageURL = address;
        if (address.isEmpty()) {
            setImage(null);
            fireChange();
            return;
        }
        new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() throws Exception {
                return ImageIO.read(new URI(address).toURL());
            }

            @Override
            protected void done() {
                if (!address.equals(loadedImageURL)) {
                    return;
                }
                try {
                    setImage(get());
                } catch (Exception ex) {
                    setImage(null);
                    JOptionPane.showMessageDialog(JWebLocationEditPanel.this, Msg.get("edit.imageNotLoaded", address),
                            Msg.get("edit.imageAddress"), JOptionPane.WARNING_MESSAGE);
                }
                fireChange();
            }
        }.execute();
    }

    /**
     * Makes the web location file in the folder, adds it at the insert index, gives it the image
     * and tells the folder's views of the change.
     */
    private void createWebLocation() throws IOException, URISyntaxException {
        WebLocation wl = new WebLocation(getTargetURI());
        File dest = new File(folder.getFile(), folder.getUniqueName(wl.getFileName()));
        wl.writeToFile(dest);
        AlbumObject ao = MileNixContext.getInstance().getAlbumObjectfactory().createInstance(dest, folder);
        folder.add(insertIndex, ao);
        if (!getImageURL().isEmpty()) {
            ao.getProperties().putHidden("imageURI", getImageURL());
            ao.getProperties().save();
        }
        if (image != null) {
            ao.setRepresentingIcon(image, true);
        }
        folder.fireModelChanged();
    }

    /**
     * Asks for a new web location and adds it to the folder at the index.
     */
    public static void openDialog(MileNixFrame frame, AlbumObject folder, int insertIndex) {
        JSmartDialog dialog = new JSmartDialog(frame, Msg.get("ui.newWebLocation"));
        dialog.setModal(true);
        JWebLocationEditPanel panel = new JWebLocationEditPanel(folder, insertIndex);
        panel.setTargetURI("https://");
        JButton ok = new JButton(Msg.get("ok"));
        ok.addActionListener(e -> {
            try {
                panel.createWebLocation();
                dialog.dispose();
            } catch (URISyntaxException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                Debug.showErrorDialog(dialog, ex);
            }
        });
        JButton cancel = new JButton(Msg.get("cancel"));
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }
}
