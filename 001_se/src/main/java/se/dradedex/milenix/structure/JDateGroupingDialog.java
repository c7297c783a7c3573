package se.dradedex.milenix.structure;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Groups the objects in a folder per day, month or year they were taken (or of their file date),
 * the folders named by the date, such as "2024-05-17".
 */
public class JDateGroupingDialog extends JOrganizeDialog {

	private static final String[] PATTERNS = {"yyyy-MM-dd", "yyyy-MM", "yyyy"};

	private final JComboBox<String> period = new JComboBox<>(new String[] {Msg.get("organize.day"), Msg.get("organize.month"), Msg.get("organize.year")});

	public JDateGroupingDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex) {
		super(frame, selected, folder, insertIndex, Msg.get("edit.groupByDate"));
		addChoice(Msg.get("organize.folderPer"), period);
		ready();
	}

	@Override
	protected String[] groupOf(AlbumObject ao) {
		long date = ao.getCameraDate();
		return date > 0 ? new String[] {new SimpleDateFormat(PATTERNS[period.getSelectedIndex()]).format(new Date(date))} : null;
	}
}
