/*
 * Sets up the download box settings: a title field whose tooltip names the default text, a combo
 * choosing which images are offered for download, and an info icon beside that combo whose only
 * behavior comes from ZipInfoListener.
 */
package pridalix;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Item;

class DownloadPanel extends ControlPanel {
	JTextField downloadLabel = new JSmartTextField(24);
	JComboBox zipImages;
	JLabel zipInfo;
	final SkinPanel owner;

	DownloadPanel(SkinPanel owner) {
		this.owner = owner;
		// Each Item pairs a value (none, slides, originals, included) with its localized label.
		zipImages = new JComboBox(new Object[] {
			new Item("none", owner.gui.getText("ui.nothing")),
			new Item("slides", owner.gui.getText("ui.scaledDown")),
			new Item("originals", owner.gui.getText("ui.originals")),
			new Item("included", owner.gui.getText("ui.includedOriginals"))
		});
		zipInfo = new JLabel(owner.infoIcon);

		// The tooltip reads as the localized "default" word, a colon, then the default title text.
		downloadLabel.setToolTipText(owner.gui.getText("ui.default") + ": " + owner.gui.getText("ui.downloadImages"));
		// The info icon has no text; its only behavior here is the mouse listener ZipInfoListener.
		zipInfo.addMouseListener(new ZipInfoListener(this));

		add(new JLabelFor(owner.gui.getText("ui.boxTitle"), downloadLabel));
		add("tab", downloadLabel);
		add("br", new JLabelFor(owner.gui.getText("ui.offerDownload"), zipImages));
		add("", zipImages);
		add("", zipInfo);
	}
}
