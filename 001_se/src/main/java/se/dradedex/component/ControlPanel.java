package se.dradedex.component;

import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import se.dradedex.util.JComponentHolder;

/**
 * The panel that settings pages are built from. Children are laid out by the constraint strings
 * they are added with, e.g. add("br tab", comp), in the manner of {@link RiverLayout}, which is
 * the default layout. Being a {@link JComponentHolder}, its fields (and those of subclasses) can be
 * bound to bean properties.
 */
public class ControlPanel extends JPanel implements JComponentHolder {

    public ControlPanel() {
        this(new RiverLayout());
    }

    /**
     * A panel framed by a titled border.
     */
    public ControlPanel(String title) {
        this();
        setTitle(title);
    }

    public ControlPanel(LayoutManager layout) {
        super(layout);
    }

    /**
     * Sets the title of the titled border, adding such a border if the panel has none.
     */
    public void setTitle(String title) {
        if (getBorder() instanceof TitledBorder) {
            ((TitledBorder) getBorder()).setTitle(title);
            revalidate();
            repaint();
        } else {
            setBorder(BorderFactory.createTitledBorder(title));
        }
    }

    /**
     * The panel's text is its title: Msg sets the texts of annotated components through setText.
     */
    public void setText(String text) {
        setTitle(text);
    }
}
