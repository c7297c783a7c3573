package se.dradedex.milenix.structure;

import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Groups the objects in a folder per keyword: an object goes in the folder of its first keyword.
 * Objects without keywords are left where they are.
 */
public class JKeywordGroupingDialog extends JOrganizeDialog {

	public JKeywordGroupingDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.groupByKeywords"));
		options.add(new JLabel(Msg.get("organize.groupByKeywordsInfo")));
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		Set<String> keywords = ao.getKeywordSet();
		if (keywords != null) {
			for (String k : keywords) {
				if (!k.isBlank()) {
					return new String[] {k.trim()};
				}
			}
		}
		return null;
	}
}
