/*
 * Shows SkinPanel's map-in-sidebar checkbox with a hint on where the related map settings are
 * found. It keeps the three-way _mapPlacement in step with that checkbox and mapInSections.
 */
package pridalix;

import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;

class MapBoxPanel extends ControlPanel {
	final SkinPanel owner;

	MapBoxPanel(SkinPanel owner) {
		this.owner = owner;
		// This runs only once the skin is ready, so loading stored values does not rewrite the
		// placement. Checking the box sets placement 2 and clears mapInSections; unchecking it
		// sets 1 if mapInSections is on, else 0.
		owner.mapInSidebar.addActionListener(e -> {
			if (owner.gui.isSkinReady()) {
				if (owner.mapInSidebar.isSelected()) {
					owner._mapPlacement.setSelectedIndex(2);
					owner.mapInSections.setSelected(false);
				} else {
					owner._mapPlacement.setSelectedIndex(owner.mapInSections.isSelected() ? 1 : 0);
				}
			}
		});

		add("", owner.mapInSidebar);
		add("br", new JLabel(owner.infoIcon));
		add(new JLabel("<html><i>" + owner.gui.getText("ui.findCorrespondingSettings") + " " + owner.gui.getText("ui.site") + " / " + owner.gui.getText("ui.map") + "</i></html>"));
	}
}
