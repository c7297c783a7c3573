/*
 * Paints a button as a see-through black rounded plate with its icon centred on top, sized to the
 * icon plus insets. The plate's alpha is borderOpacity, raised by the model's rollover and pressed
 * states and halved when disabled. Swing's own fill, border and focus painting are switched off so
 * only this plate shows. With an icon the text is not drawn and stands in as tooltip.
 */
package se.dradedex.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.ToolTipManager;

/**
 * A button for use on top of images: its icon sits on a dark, see-through rounded plate that
 * darkens under the mouse and when pressed. With an icon only the icon is shown; the text then
 * serves as tooltip.
 */
public class JGlassButton extends JButton {

    private int borderRadius = 6;
    private float borderOpacity = 0.3f;

    public JGlassButton() {
        init();
    }

    public JGlassButton(Action a) {
        super(a);
        init();
    }

    private void init() {
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setFocusable(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setForeground(Color.white);
        // Needed because getToolTipText is overridden: setToolTipText, which normally registers
        // the button, may never be called, and the text tooltip would then never show.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        repaint();
    }

    public void setBorderOpacity(float borderOpacity) {
        this.borderOpacity = borderOpacity;
        repaint();
    }

    @Override
    public String getToolTipText() {
        String tip = super.getToolTipText();
        // A tooltip set explicitly wins; the text is used only when an icon is shown.
        return tip == null && getIcon() != null ? getText() : tip;
    }

    @Override
    public Dimension getPreferredSize() {
        Icon icon = getIcon();
        // Text-only buttons and buttons with a set preferred size keep Swing's sizing.
        if (icon == null || isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets in = getInsets();
        return new Dimension(icon.getIconWidth() + in.left + in.right, icon.getIconHeight() + in.top + in.bottom);
    }

    @Override
    public Dimension getMaximumSize() {
        // Keeps layouts from stretching the plate beyond its preferred size.
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // With the default 0.3: 0.3 at rest, 0.45 under the mouse, 0.6 pressed; disabled and
        // pressed gives 0.3.
        float opacity = borderOpacity * (getModel().isPressed() ? 2f : getModel().isRollover() ? 1.5f : 1f);
        if (!isEnabled()) {
            opacity /= 2;
        }
        g2.setComposite(AlphaComposite.SrcOver.derive(Math.min(1f, opacity)));
        g2.setColor(Color.black);
        // The arc arguments are diameters, hence the doubled radius.
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), borderRadius * 2, borderRadius * 2);
        // The composite was set on a copy, so the icon below is painted on g at full opacity.
        g2.dispose();
        Icon icon = getIcon();
        if (icon == null) {
            super.paintComponent(g);
        } else {
            Icon shown = isEnabled() ? icon : getDisabledIcon();
            if (shown != null) {
                shown.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2, (getHeight() - icon.getIconHeight()) / 2);
            }
        }
    }
}
