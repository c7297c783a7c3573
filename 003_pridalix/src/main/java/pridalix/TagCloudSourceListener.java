/*
 * Runs when the tag cloud source changes. Any source but the first (index 0, none) enables the
 * form's other controls, and only index 2, subfolders, shows the skip-levels spinner and its
 * label. For example, picking the whole album (index 3) enables everything and hides skip levels.
 */
package pridalix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TagCloudSourceListener implements ActionListener {
	final TagCloudPanel parent;

	TagCloudSourceListener(final TagCloudPanel parent) {
		this.parent = parent;
	}

	public void actionPerformed(ActionEvent evt) {
		int tsi = parent.tagCloudSource.getSelectedIndex();
		parent.tagCloudUseFolders.setEnabled(tsi>0);
		parent.tagCloudUsePages.setEnabled(tsi>0);
		parent.tagCloudUseWebLocations.setEnabled(tsi>0);
		parent.tagCloudLabel.setEnabled(tsi>0);
		parent.tagCloudFields.setEnabled(tsi>0);
		parent.tagCloudSort.setEnabled(tsi>0);
		parent.tagCloudFontVaries.setEnabled(tsi>0);
		parent.tagCloudSearch.setEnabled(tsi>0);
		parent.tagCloudSkipLevels.setVisible(tsi==2);
		parent.tagCloudSkipLevelsLabel.setVisible(tsi==2);
	}
}
