/*
 * A toolbar button that paints a red, rounded count badge in its top right corner. The badge is
 * drawn over the normal button after it is painted, and setNotifications changes the count and
 * repaints.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;

/**
 * The tool bar button that opens the notifications; a red badge on it shows the number of
 * notifications (none when zero).
 */
public class JNotificationsButton extends JToolBarButton {

    /**
     * Zero or negative hides the badge.
     */
    private int notifications;

    public JNotificationsButton(Action action) {
        super(action, false);
    }

    public void setNotifications(int notifications) {
        this.notifications = notifications;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (notifications <= 0) {
            return;
        }
        // Works on a copy so the hint and font don't leak into later painting; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(getFont().deriveFont(Font.BOLD, 9f));
        FontMetrics fm = g2.getFontMetrics();
        // Counts above 99 show as "99+".
        String text = notifications > 99 ? "99+" : String.valueOf(notifications);
        int h = fm.getHeight();
        // At least as wide as high, so a short count gives a circle. With text width 5 and height
        // 12, 5 + 6 = 11 is raised to 12.
        int w = Math.max(h, fm.stringWidth(text) + 6);
        // In the top right corner
        int x = getWidth() - w;
        g2.setColor(new Color(220, 50, 50));
        g2.fillRoundRect(x, 0, w, h, h, h);
        g2.setColor(Color.white);
        // Centred across the badge, with the baseline at the ascent so the text sits inside the
        // top row.
        g2.drawString(text, x + (w - fm.stringWidth(text)) / 2, fm.getAscent());
        g2.dispose();
    }
}
