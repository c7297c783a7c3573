package se.dradedex.milenix;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown over the main window (in its glass pane) while a skin or style is chosen: the preview
 * image of the style, or a text when it has none.
 */
public class JPreviewPanel extends JPanel {

    private final JLabel label = new JLabel();

    public JPreviewPanel() {
        super(new GridBagLayout());
        setOpaque(false);
        label.setOpaque(true);
        label.setBackground(Color.white);
        label.setForeground(Color.darkGray);
        label.setHorizontalTextPosition(JLabel.CENTER);
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        add(label);
    }

    public void setImage(ImageIcon image) {
        label.setText(null);
        label.setIcon(image);
        repaint();
    }

    public void setText(String text) {
        label.setIcon(null);
        label.setText(text);
        repaint();
    }
}
