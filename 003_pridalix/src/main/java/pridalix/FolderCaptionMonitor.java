/*
 * Shows the custom folder caption pane only while the selected folder caption preset is the custom
 * marker.
 */
package pridalix;

import se.dradedex.component.StateMonitor;

class FolderCaptionMonitor extends StateMonitor
{
	final FoldersPanel panel;

	FolderCaptionMonitor(FoldersPanel panel){
		super();
		this.panel = panel;
	}

	public void onChange(){
		String s = panel.owner.getSelectedValue(panel.owner.folderCaptionPresets);
		panel.folderCaptionPane.setVisible(s.equals("<!--custom-->"));
	}
}
