package pridalix;

import javax.swing.JScrollPane;

import se.dradedex.component.ControlPanel;

/**
 * The folder caption of the owner: its preset and, for the custom preset only
 * (FolderCaptionMonitor), the template editor.
 */
class FoldersPanel extends ControlPanel
{
	Gui owner;

	JScrollPane folderCaptionPane;
}
