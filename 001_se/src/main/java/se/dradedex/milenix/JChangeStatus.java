package se.dradedex.milenix;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Status bar indicator telling whether the album settings have changed since the album was
 * last made, i.e. whether the album needs to be made again.
 */
public class JChangeStatus extends JLabel {

    private final MileNixFrame frame;

    public JChangeStatus(MileNixFrame frame) {
        this.frame = frame;
        setVisible(false);
    }

    /**
     * Compares the current settings of the engine with the ones stored when the album was last
     * made and shows the result.
     */
    public void refresh() {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Also called from the thread making the album
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        AlbumBean engine = frame.engine;
        AlbumProject project = engine != null ? engine.getCurrentProject() : null;
        if (project == null || project.getRootFolder() == null) {
            setVisible(false);
            return;
        }
        ProjectSettings last = (ProjectSettings) engine.getProjectProperties().get(AlbumObjectProperties.PROJECT_SETTINGS);
        boolean changed = last == null || !new ProjectSettings(engine).unionEquals(last);
        setIcon(Icons.small(changed ? "warning" : "ok"));
        setToolTipText(Msg.get(changed ? "ui.albumNeedsMaking" : "ui.albumUpToDate"));
        setVisible(true);
    }
}
