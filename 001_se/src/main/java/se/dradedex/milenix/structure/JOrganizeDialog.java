package se.dradedex.milenix.structure;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.milenix.undo.EditGroup;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.DeleteOption;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Base of the dialogs that restructure a folder of the album. The objects chosen, and the objects
 * within the folders chosen, are each put in the folder that {@link #groupOf} names for it: new
 * folders (or ones of that name already there) made in the folder at the place of the selection.
 * Folders of the selection left empty are then removed, if so chosen. The options of a dialog are
 * at the top and the folders it will fill, with their number of objects, below them; OK does the
 * work as one undoable edit.
 */
public abstract class JOrganizeDialog extends JSmartDialog {

	/** Separates the levels of a group's path in the keys of the groups */
	private static final String SEPARATOR = "\u0000";

	/** Files that a folder left empty may hold */
	private static final Set<String> SIDE_FILES = Set.of(".milenix", ".DS_Store", "Thumbs.db", "desktop.ini");

	protected final MileNixFrame frame;
	protected final AlbumObject folder;
	protected final ControlPanel options = new ControlPanel();
	private final List<AlbumObject> selected;
	private final int insertIndex;
	private final List<AlbumObject> objects;
	private final DefaultListModel<String> groupList = new DefaultListModel<>();
	private final JCheckBox removeEmptied = new JCheckBox(Msg.get("organize.removeEmptiedFolders"), true);

	/**
	 * @param selected the objects to restructure
	 * @param folder the folder the new folders are made in
	 * @param insertIndex where among the children of folder
	 */
	protected JOrganizeDialog(MileNixFrame frame, List<AlbumObject> selected, AlbumObject folder, int insertIndex, String title) {
		super(frame, true);
		setTitle(title);
		this.frame = frame;
		this.selected = new ArrayList<>(selected);
		this.folder = folder;
		this.insertIndex = insertIndex;
		this.objects = Support.toStream(this.selected).collect(Collectors.toList());
		options.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
		JList<String> list = new JList<>(groupList);
		list.setVisibleRowCount(10);
		JScrollPane groupsPane = new JScrollPane(list);
		JPanel center = new JPanel(new BorderLayout(0, 4));
		center.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
		center.add(new JLabel(Msg.get("organize.result")), BorderLayout.NORTH);
		center.add(groupsPane, BorderLayout.CENTER);
		center.add(removeEmptied, BorderLayout.SOUTH);
		JButton ok = new JButton(Msg.get("ok"));
		ok.addActionListener(e -> {
			dispose();
			organize();
		});
		JButton cancel = new JButton(Msg.get("cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(options, BorderLayout.NORTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * The folder names, outermost first, of the folder the object goes in below the folder; an
	 * empty path puts it in the folder itself, null leaves it where it is.
	 */
	protected abstract String[] groupOf(AlbumObject ao);

	/**
	 * Adds a labelled choice of how to group; choosing shows the folders anew.
	 */
	protected void addChoice(String label, JComboBox<String> choice) {
		options.add(new JLabel(label));
		options.add("tab", choice);
		choice.addActionListener(e -> optionsChanged());
	}

	/**
	 * Called by a subclass when its options are set up: shows the folders and sizes the dialog.
	 */
	protected void ready() {
		optionsChanged();
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Shows the folders the objects will go in, as the options are now.
	 */
	protected void optionsChanged() {
		groupList.clear();
		groups().forEach((key, list) -> groupList.addElement(
				(key.isEmpty() ? folder.getName() : key.replace(SEPARATOR, " / ")) + "  (" + list.size() + ")"));
	}

	/**
	 * The objects by the path of their folder, in the order of the paths. Objects already in
	 * their folder are left out.
	 */
	private Map<String, List<AlbumObject>> groups() {
		Map<String, List<AlbumObject>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (AlbumObject ao : objects) {
			String[] path = groupOf(ao);
			if (path != null && !(path.length == 0 && folder.equals(ao.getParent()))) {
				// Characters that file names can't hold become "_"
				String key = Arrays.stream(path).map(name -> name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"))
						.collect(Collectors.joining(SEPARATOR));
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(ao);
			}
		}
		return groups;
	}

	private void organize() {
		try (EditGroup editGroup = new EditGroup(getTitle())) {
			int index = Math.max(0, Math.min(insertIndex, folder.getChildren().size()));
			Map<String, AlbumObject> made = new HashMap<>();
			for (Map.Entry<String, List<AlbumObject>> group : groups().entrySet()) {
				if (group.getKey().isEmpty()) {
					for (AlbumObject ao : group.getValue()) {
						ao.moveTo(folder, Math.min(index++, folder.getChildren().size()));
					}
					continue;
				}
				AlbumObject target = folder;
				String path = "";
				for (String name : group.getKey().split(SEPARATOR)) {
					path += SEPARATOR + name;
					AlbumObject parent = target;
					target = made.get(path);
					if (target == null) {
						AlbumObject existing = parent.getChild(name);
						if (existing != null && existing.isFolder() && !existing.isView()) {
							target = existing;
						} else {
							target = parent == folder ? parent.createFolder(Math.min(index++, parent.getChildren().size()), name)
									: parent.createFolder(name);
						}
						made.put(path, target);
					}
				}
				for (AlbumObject ao : group.getValue()) {
					if (!target.equals(ao.getParent())) {
						ao.moveTo(target);
					}
				}
			}
			if (removeEmptied.isSelected()) {
				for (AlbumObject ao : selected) {
					removeEmpty(ao);
				}
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(frame, ex);
		}
		frame.albumExplorer.redrawNow();
	}

	/**
	 * Removes the folder, to the trash, if it and the folders in it hold nothing: no objects and
	 * no files besides the program's own side files (and the system's folder files).
	 */
	private void removeEmpty(AlbumObject ao) throws IOException {
		if (!ao.isFolder() || ao.isView() || ao.isInternalLink()) {
			return;
		}
		for (AlbumObject child : new ArrayList<>(ao.getChildren())) {
			removeEmpty(child);
		}
		String[] files = ao.getFile().list();
		if (ao.getChildren().isEmpty() && files != null && Arrays.stream(files).allMatch(SIDE_FILES::contains)) {
			ao.delete(DeleteOption.TO_TRASH);
		}
	}
}
