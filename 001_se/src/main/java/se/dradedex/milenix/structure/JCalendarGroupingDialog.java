package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Groups the objects in a folder as a calendar, by the date they were taken (or of their file
 * date): year folders holding month folders ("05 May"), which hold day folders ("17 Friday"),
 * as deep as chosen.
 */
public class JCalendarGroupingDialog extends JOrganizeDialog {

	private static final String[] PATTERNS = {"yyyy", "MM MMMM", "dd EEEE"};

	private final JComboBox<String> depth = new JComboBox<>(new String[] {Msg.get("view.years"), Msg.get("view.months"), Msg.get("view.days")});

	public JCalendarGroupingDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.groupByCalendar"));
		depth.setSelectedIndex(1);
		addChoice(Msg.get("view.groupBy"), depth);
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		long date = ao.getCameraDate();
		if (date <= 0) {
			return null;
		}
		return Arrays.stream(PATTERNS, 0, depth.getSelectedIndex() + 1)
				.map(p -> new SimpleDateFormat(p).format(new Date(date))).toArray(String[]::new);
	}
}
