package se.dradedex.explorer;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JPanel;
import se.dradedex.component.JWorkFlow;
import se.dradedex.component.JWorkFlowStep;
import se.dradedex.component.SmartAction;
import se.dradedex.component.ToggleAction;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * A panel with available thumbnails, images, folders etc. Presents a means for
 * editing, rearranging etc.
 */
public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

    public final MileNixFrame parent;
    private final JWelcomePanel welcomePanel;
    /**
     * The explorer, the component that displays and lets you manipulate images.
     */
    public JExplorerPanel explorer;
    
    AlbumObject currentFolder;
    
    public ToggleAction customOrderingAction;

    private class OrderSelectedAction extends RearrangeSelectedAction {
        private AlbumObject.Ordering ordering;

        public OrderSelectedAction(AlbumObject.Ordering ordering) {
            this.ordering = ordering;
            updateTexts();
            // Labels are refreshed whenever the language setting changes.
            Config.getConfig().addPropertyChangeListener("language", (evt -> updateTexts()));
        }
        
        private void updateTexts() {
            putValue(NAME, ordering.toString());
            putValue(SHORT_DESCRIPTION, Msg.get("edit.orderSelectedByToolTip"));

        }

        @Override
        protected void rearrange(ActionEvent e, List<MileNixObject> selected) {
            // Holding Shift or Alt passes true to getComparator; otherwise false.
            final Comparator<AlbumObject> aoCmp = ordering.getComparator((e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0);
            Collections.sort(selected, (jao1, jao2) -> aoCmp.compare(jao1.ao, jao2.ao));
        }
    }
    
    /**
     * Subclasses only decide the order. This class moves the components, records the change and
     * updates the status.
     */
    private abstract class RearrangeSelectedAction extends SmartAction {
        public RearrangeSelectedAction() {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final List<MileNixObject> selectedJAO = getSelectedOrAll();
            // The insert position is taken before rearranging, because the sort changes which item
            // comes first in the list.
            int insertIndex = getClosestIndex(selectedJAO);
            rearrange(e, selectedJAO);
            // Items are placed at consecutive indexes from insertIndex in their new list order, so
            // they form one block. With insertIndex 3 and three items, they land at 3, 4 and 5.
            synchronized (explorer.getTreeLock()) {
                int i = 0;
                for (MileNixObject jao: selectedJAO) {
                    explorer.setComponentZOrder(jao, insertIndex+i++);
                }
            }
            explorer.validate();
            explorer.repaint();
            // Scrolls to the union of the first and last moved items, which spans the whole block.
            explorer.scrollRectToVisible(selectedJAO.get(0).getBounds().union(selectedJAO.get(selectedJAO.size()-1).getBounds()));
            try {
                MileNixContext.getInstance().getFrame().actions.setLastTool(this, Msg.get("edit.orderSelectedBy")+" " + getValue(NAME));
                explorer.fireStructureChanged(
                        new StructureEvent(this,
                        selectedJAO,
                        Msg.get("edit.reorderedNItems", selectedJAO.size(), (String) getValue(NAME))));
                // A manual reorder switches the folder to custom ordering, and the toggle action
                // is selected to match.
                currentFolder.setOrdering(AlbumObject.Ordering.custom);
                customOrderingAction.setSelected(true);
                handleDisablingOfOrderingMenus();
                // Set status message
                parent.statusBar.setText(Msg.get("edit.reorderedNItems", selectedJAO.size(), (String) getValue(NAME)));
            } catch (IOException ex) {
                Debug.showErrorDialog(MileNixExplorer.this, ex);
                Logger.getLogger(MileNixExplorer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Implementations reorder the given list in place. Its order on return becomes the display
         * order.
         */
        protected abstract void rearrange(ActionEvent e, List<MileNixObject> selected);
    }

    /**
     * Steps are numbered 1 to 3: the prompt panel, then the make album and publish buttons.
     */
    public void animateWorkflow() {
        JWorkFlow workFlow = new JWorkFlow(welcomePanel.promptPanel);
        workFlow.addStep(new JWorkFlowStep(1, welcomePanel.promptPanel));
        workFlow.addStep(new JWorkFlowStep(2, parent.mainSettingsPanel, "makeAlbumButton"));
        workFlow.addStep(new JWorkFlowStep(3, parent.mainSettingsPanel, "publishButton"));
        workFlow.install(parent);
        workFlow.setAnimate(true);
    }
}
