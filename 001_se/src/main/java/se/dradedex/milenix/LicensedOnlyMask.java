package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Masks the settings of the settings window while the program has no valid licence, since the
 * free version makes albums with the settings the skin came with: each page of settings shown,
 * except the general page with the album's folders, is veiled, tells that its settings are for
 * licensed use, and takes no mouse or key input. The page buttons, search and help stay usable,
 * so the settings can be looked at. The mask follows changes of the licence.
 */
public class LicensedOnlyMask extends JComponent {

    private final JSettingsWindow window;

    public LicensedOnlyMask(JSettingsWindow window) {
        this.window = window;
        LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
        // Takes the mouse input that falls on the page
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseAdapter() {
        });
        window.setGlassPane(this);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            Component page = maskedPage();
            return page != null && e.getComponent() != null && SwingUtilities.isDescendingFrom(e.getComponent(), page);
        });
        window.buttonBarPane.addChangeListener(e -> repaint());
        mgr.addPropertyChangeListener("licenseValid",
                pce -> SwingUtilities.invokeLater(() -> setVisible(!mgr.isLicenseValid())));
        setVisible(!mgr.isLicenseValid());
    }

    /**
     * The settings page shown, when it is masked.
     */
    private Component maskedPage() {
        Component page = window.buttonBarPane.getSelectedComponent();
        return isVisible() && page != window.generalPanel ? page : null;
    }

    /**
     * The bounds of the masked page, in this mask's coordinates.
     */
    private Rectangle pageBounds() {
        Component page = maskedPage();
        if (page == null || !page.isShowing()) {
            return new Rectangle();
        }
        return SwingUtilities.convertRectangle(page.getParent(), page.getBounds(), this);
    }

    @Override
    public boolean contains(int x, int y) {
        return pageBounds().contains(x, y);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle r = pageBounds();
        if (r.isEmpty()) {
            return;
        }
        Color bg = MileNixColor.window;
        g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 170));
        g.fillRect(r.x, r.y, r.width, r.height);
        String text = Msg.get("ui.licensedOnlyMask");
        g.setFont(getFont().deriveFont(Font.BOLD, getFont().getSize2D() * 1.4f));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(MileNixColor.windowText);
        g.drawString(text, r.x + (r.width - fm.stringWidth(text)) / 2, r.y + r.height / 2);
    }
}
