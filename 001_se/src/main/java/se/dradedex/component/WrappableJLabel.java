package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label for longer HTML text that wraps into lines at a given width instead of growing as wide
 * as the text: with {@link #setPreferredWidth(int)} its preferred height is that of the text
 * wrapped at that width.
 */
public class WrappableJLabel extends JLabel {

    private int preferredWidth = 400;

    public WrappableJLabel(String text) {
        super(text);
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        View view = (View) getClientProperty(BasicHTML.propertyKey);
        if (isPreferredSizeSet() || view == null || d.width <= preferredWidth) {
            return d;
        }
        // The HTML view gives the height the text needs when wrapped at the wanted width.
        Insets in = getInsets();
        view.setSize(Math.max(1, preferredWidth - in.left - in.right), 0);
        return new Dimension(preferredWidth, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom);
    }
}
