/*
 * Runs the organize dialogs on the whole album from the settings window. Each button builds its
 * dialog with the root's children as the selection, the root as the folder and insert index 0, so
 * any new folders start at the top of the album.
 */
package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.JSettingsWindow;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * The structure page of the settings: restructures the whole album, its top folder, with the
 * dialogs of the explorer's organize menu (flatten, group by date, place and so on).
 */
public class JStructurePanel extends ControlPanel {

	/**
	 * The dialog subclasses' constructors share this parameter list, so each can be passed in as
	 * its own factory.
	 */
	private interface DialogMaker {
		JOrganizeDialog make(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex);
	}

	public JStructurePanel(JSettingsWindow window) {
		add(new JLabel(Msg.get("organize.structureInfo")));
		add("p", button(window, "edit.flatten", JFlattenDialog::new));
		add("br", button(window, "edit.groupAlpha", JAlphabeticalGroupingDialog::new));
		add("br", button(window, "edit.groupByDate", JDateGroupingDialog::new));
		add("br", button(window, "edit.groupByCalendar", JCalendarGroupingDialog::new));
		add("br", button(window, "edit.groupByPlace", JPlaceGroupingDialog::new));
		add("br", button(window, "edit.groupByKeywords", JKeywordGroupingDialog::new));
		add("br", button(window, "edit.groupByCreator", JCreatorGroupingDialog::new));
	}

	private JButton button(JSettingsWindow window, String text, DialogMaker maker) {
		JButton button = new JButton(Msg.get(text) + "...");
		button.addActionListener(e -> {
			// The root is looked up on each click, not when the panel is built, so it is always
			// the album open at that moment; with no root the click does nothing.
			AlbumObject root = window.parent.getRoot();
			if (root != null) {
				maker.make(window.parent, new ArrayList<>(root.getChildren()), root, 0).setVisible(true);
			}
		});
		return button;
	}
}
