package se.dradedex.milenix.structure;

import java.util.List;

import javax.swing.JLabel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Takes the objects out of the folders chosen, however deep, and puts them in the folder at the
 * place of the selection.
 */
public class JFlattenDialog extends JOrganizeDialog {

	public JFlattenDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.flatten"));
		options.add(new JLabel(Msg.get("organize.flattenInfo")));
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		return new String[0];
	}
}
