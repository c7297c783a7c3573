package se.dradedex.milenix;

import javax.swing.Timer;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.RiverLayout;

/**
 * A tab of the edit view that the edit panel makes while it is itself being made. Once its content
 * is in place, the tab hides itself and joins the edit panel, as a tab and as an edit listener.
 */
public abstract class JEditTabPanel extends JCollapsiblePanel implements EditListener {

    /** The edit panel, once joined. */
    protected EditPanel editPanel;

    protected JEditTabPanel(String title) {
        super(new RiverLayout());
        setTitle(title);
    }

    /**
     * Hides the tab and joins the edit panel once that is in place; the subclass calls it when
     * its content is added.
     */
    protected void joinEditPanel() {
        setVisible(false);
        // The edit panel is being made when this is; join it once it is in place
        Timer joiner = new Timer(100, null);
        joiner.addActionListener(e -> {
            MileNixFrame frame = MileNixContext.getInstance().getFrame();
            if (frame != null && frame.albumExplorer != null && frame.albumExplorer.editor != null) {
                joiner.stop();
                editPanel = frame.albumExplorer.editor;
                editPanel.addCustomTab(this);
                editPanel.addEditListener(this);
            }
        });
        joiner.start();
    }
}
