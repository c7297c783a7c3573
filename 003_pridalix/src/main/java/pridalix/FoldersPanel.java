package pridalix;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLabelFor;

/**
 * The folder caption of the owner: its preset and, for the custom preset only
 * (FolderCaptionMonitor), the template editor.
 */
class FoldersPanel extends ControlPanel
{
	final Gui owner;

	JScrollPane folderCaptionPane;

	FoldersPanel(Gui owner,JTextArea folderCaptionTemplate){
		super();
		this.owner = owner;
		folderCaptionPane = new JScrollPane(folderCaptionTemplate);
		folderCaptionPane.setBorder(BorderFactory.createTitledBorder(owner.getText("ui.captionTemplate")));
		new FolderCaptionMonitor(this).add(owner.folderCaptionPresets).done();

		add("",new JLabelFor(owner.getText("ui.caption"),owner.folderCaptionPresets));
		add("tab",owner.folderCaptionPresets);
		add("br hfill",folderCaptionPane);
	}
}
