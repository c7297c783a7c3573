package se.dradedex.milenix.structure;

import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Groups the objects in a folder per first letter of their title (or name, when they have no
 * title), or of their name. Names starting with something else than a letter go under "#".
 */
public class JAlphabeticalGroupingDialog extends JOrganizeDialog {

	private final JComboBox<String> by = new JComboBox<>(new String[] {Msg.get("organize.byTitle"), Msg.get("ui.name")});

	public JAlphabeticalGroupingDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.groupAlpha"));
		addChoice(Msg.get("view.groupBy"), by);
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		String title = by.getSelectedIndex() == 0 ? ao.getTitle() : null;
		String s = (title != null && !title.isBlank() ? title : ao.getName()).trim();
		int c = s.isEmpty() ? '#' : s.codePointAt(0);
		return new String[] {Character.isLetter(c) ? new String(Character.toChars(c)).toUpperCase(Locale.getDefault()) : "#"};
	}
}
