package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.util.Debug;

/**
 * The effects of the explorer's object menu: an effect chosen here is added, with its default
 * settings, to the filters of every selected image, as if applied in the edit view.
 */
public class JEffectsMenu extends JMenu {

    private final MileNixContext context;

    public JEffectsMenu(MileNixContext context) {
        this.context = context;
        for (MileNixImageFilter filter : ImageToolActions.availableFilters()) {
            if (!filter.isPrescale()) {
                add(new AbstractAction(filter.getProperties().getShortName()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        applyToSelected(filter);
                    }
                });
            }
        }
    }

    private void applyToSelected(MileNixImageFilter filter) {
        MileNixExplorer explorer = context.getFrame().albumExplorer;
        explorer.explorer.forSelected(filter.getProperties().getShortName(), jao -> {
            if (jao.ao.isFolder() || !jao.ao.hasDisplayableImage()) {
                return;
            }
            MileNixImageFilter effect;
            try {
                effect = ImageToolActions.newInstance(filter);
            } catch (ReflectiveOperationException ex) {
                Debug.showErrorDialog(this, ex);
                return;
            }
            effect.init();
            AlbumObjectProperties props = jao.ao.getProperties();
            FilterList filterList = (FilterList) props.get("filterList");
            if (filterList == null) {
                filterList = new FilterList();
                filterList.setVersionNumber(FilterList.VERSION_NUMBER);
            }
            // Undone filters are dropped, as a newly applied filter does in the editor
            filterList.dropUndone();
            List<MileNixImageFilter> filters = filterList.getFilters();
            filters.add(effect);
            filterList.setPosition(filters.size());
            props.putHidden("filterList", filterList);
            props.store(false);
            jao.ao.updateRepresentingIcon();
        });
        explorer.imageCache.clear();
    }

    /**
     * Enables the effects for objects with an image.
     */
    public void updateMenuState(AlbumObject ao) {
        setEnabled(ao != null && !ao.isFolder() && ao.hasDisplayableImage() && getItemCount() > 0);
    }
}
