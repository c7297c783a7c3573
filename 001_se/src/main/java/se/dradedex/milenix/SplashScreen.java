package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The small window shown while the program starts: the logo, the name and the version. A start
 * that fails is told in it before the program ends.
 */
public class SplashScreen extends JWindow {

    public SplashScreen() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(MileNixColor.border),
                BorderFactory.createEmptyBorder(24, 48, 18, 48)));
        JLabel name = new JLabel("mileNix", Icons.get("dor-2", 96), SwingConstants.CENTER);
        name.setHorizontalTextPosition(SwingConstants.CENTER);
        name.setVerticalTextPosition(SwingConstants.BOTTOM);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 24f));
        panel.add(name, BorderLayout.CENTER);
        panel.add(new JLabel(AlbumBean.getDisplayVersion(), SwingConstants.CENTER), BorderLayout.SOUTH);
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Tells that the start failed, then ends the program with an error status.
     */
    public void onError(Throwable t) {
        SwingUtilities.invokeLater(() -> {
            setVisible(true);
            JOptionPane.showMessageDialog(this, t.toString(), "mileNix", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        });
    }
}
