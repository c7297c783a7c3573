package se.dradedex.explorer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MiniConfig;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {
	public final MileNixFrame parent;
	AlbumObject currentFolder;
	/**
	 * Non-null exactly while the skin submenu and its separator are in componentPopup;
	 * onContextMenu checks this to decide whether there is anything to remove.
	 */
	Consumer<JMenu> contextMenuListener;

	// Explorer Actions
	@Text("edit.update")
	@ActionCommand("browserRefresh")
	@Shortcut("F5")
	public Action refreshAction;
	@Text("edit.exclude")
	@ToolTipText("edit.excludeToolTip")
	@Icon("16x16/exclude.svg")
	public Action excludeSelectedAction;
	public Action hideExcludedAction;
	private Action renameAction;
	public Action repairLinkAction;
	public Action openAction;
	public Action showInFilesystemAction;
	@Icon("16x16/view-edit.svg")
	public Action editModeAction;
	public Action previewAction;
	public Action shareModeAction;
	public Action reviewModeAction;
	private Action convertLinkToCopyAction;
	public Action deleteAction;
	public Action saveCopyAsAction;
	@Icon("18x18/new-folder_18.svg")
	public Action newFolderAction;
	public Action includeSelectedAction;
	public ToggleAction includeOriginalAction;
	public ToggleAction hideAction;
	@Text("edit.rotateLeftToolTip")
	@ToolTipText("edit.rotateLeftToolTip")
	@Icon("16x16/rotate-left.svg")
	public Action rotateLeftAction;
	@Text("edit.rotateRightToolTip")
	@ToolTipText("edit.rotateRightToolTip")
	@Icon("16x16/rotate-right.svg")
	public Action rotateRightAction;
	@Text("edit.flipCameraToolTip")
	@ToolTipText("edit.flipCameraToolTip")
	@Icon("16x16/camera-flip.svg")
	public Action flipAction;
	public Action selectAllAction;
	public Action invertSelectionAction;
	@Text("ui.details")
	@ToolTipText("ui.doubleClickToEdit")
	public ToggleAction detailsLabelTypeAction;
	@Text("ui.caption")
	public ToggleAction captionLabelTypeAction;
	@Text("edit.titleLabel")
	public ToggleAction titleLabelTypeAction;
	@Text("ui.fileName")
	public ToggleAction fileNameLabelTypeAction;
	@Text("edit.keywords")
	public ToggleAction keywordsLabelTypeAction;
	@Text("ui.applyToSubFolders")
	@ToolTipText("ui.applyToSubFoldersToolTip")
	public Action applyOrderingToSubFoldersAction;
	public ToggleAction orderByNameAction;
	public ToggleAction orderByLastModifiedDateAction;
	public ToggleAction orderByAddedDateAction;
	public ToggleAction orderByCameraDateAction;
	public ToggleAction orderByRatingAction;
	public ToggleAction orderByTitleAction;
	public ToggleAction orderByCommentAction;
	public ToggleAction orderByCategoryAction;
	public ToggleAction orderByExtensionAction;
	public ToggleAction customOrderingAction;
	public ToggleAction useMileNixOrderingAction;
	public ToggleAction reverseOrderingAction;
	public ToggleAction foldersFirstAction;
	public ToggleAction orderFoldersByNameAction;
	public ToggleAction orderFoldersByLastModifiedDateAction;
	public ToggleAction orderFoldersByAddedDateAction;
	public ToggleAction reverseFolderOrderingAction;
	public Action shuffleAction;

	private Action includeNodeAction;
	private Action excludeNodeAction;
	private Action deleteNodeAction;
	private Action renameNodeAction;

	private JMenu orderingSubMenu;
	private JMenu folderOrderingSubMenu;
	public final JTagPicker tagPicker;

	public JExplorerPanel explorer;
	public JEditPanel editor;
	JPopupMenu componentPopup;
	JMenu templatesMenu;
	public final JMenu skinContextMenu;

	/**
	 * Passing a listener inserts the skin submenu at popup index 7 and a separator at 8. Passing
	 * null removes them only if a listener was set before, so turning off twice does nothing. This
	 * relies on both items still sitting at 7 and 8. Inserting items above index 7 while the
	 * submenu is shown would make removal take the wrong entries.
	 */
	public void onContextMenu(Consumer<JMenu> listener) {
		if (listener != null) { // turn on
			skinContextMenu.setText(parent.engine.getSkin());
			componentPopup.add(skinContextMenu, 7); // insert skin submenu followed by a separator
			componentPopup.add(new JSeparator(), 8);
		} else if (contextMenuListener != null) {
			// After the submenu at 7 is removed, the separator moves up to 7, so the same index is
			// removed twice.
			componentPopup.remove(7);
			componentPopup.remove(7);
		}
		contextMenuListener = listener;
	}

	/**
	 * Walks up the component tree and returns the first MileNixObject, which can be comp itself;
	 * null if none is an ancestor.
	 */
	private MileNixObject getMileNixObjectParent(Component comp) {
		while (comp != null) {
			if (comp instanceof MileNixObject) {
				return (MileNixObject) comp;
			}
			comp = comp.getParent();
		}
		return null;
	}

	/**
	 * These are the actions that act on the current selection; the caller decides when they apply.
	 */
	void setTopBarActionsEnabled(boolean enabled) {
		rotateLeftAction.setEnabled(enabled);
		rotateRightAction.setEnabled(enabled);
		flipAction.setEnabled(enabled);
		includeSelectedAction.setEnabled(enabled);
		excludeSelectedAction.setEnabled(enabled);
	}

	public void updateStatusBar() {
		updateStatusBar(explorer.selectionModel);
	}

	/**
	 * Every child of explorer must be a MileNixObject, or the cast fails. With nothing selected,
	 * the status shows visible objects plus an excluded count; otherwise it shows only the
	 * selection size.
	 */
	void updateStatusBar(ExplorerSelectionModel selectionModel) {
		int total = explorer.getComponentCount();
		int excluded = 0;
		int visible = 0;
		Component[] comps = explorer.getComponents();
		for (Component element : comps) {
			MileNixObject jao = (MileNixObject) element;
			if (!jao.ao.isIncluded()) {
				excluded++;
			}
			if (jao.isVisible()) {
				visible++;
			}
		}
		// After this, total counts included objects only. For example, 10 children with 3 excluded
		// and none visible gives total 7, so the "no matching items" text is shown. Visible counts
		// excluded objects too when they are shown.
		total -= excluded;
		int selected = selectionModel.getSelectedObjects().size();
		if (selected == 0) {
			String s = visible + " " + Msg.get("ui.objects");
			if (excluded > 0) {
				s = s + " (" + excluded + " " + Msg.get("ui.excluded") + ")";
			}
			parent.statusBar.setText(s);
		} else {
			parent.statusBar.setText(selected + " " + Msg.get("ui.objectsSelected"));
		}
		// Included objects exist but all are filtered out
		if (visible == 0 && total > 0) {
			explorer.setBackgroundText(Msg.get("ui.noMatchingItems"));
		} else {
			explorer.setBackgroundText(null);
		}
	}

	/**
	 * In explorer mode this returns the live selection. Otherwise it returns a one-element list
	 * with a new wrapper around the editor's object each call.
	 */
	private List<MileNixObject> getSelectMileNixObjects() {
		if (isExplorerMode()) {
			return explorer.selectionModel.getSelectedObjects();
		}
		List<MileNixObject> list = new ArrayList<>();
		list.add(new MileNixObject(editor.ao, explorer));
		return list;
	}

	@Override
	public JPopupMenu getComponentPopupMenu() {
		return componentPopup;
	}

	/**
	 * A null currentFolder leaves the menus as they are. A folder ordering not listed in the
	 * second switch changes no folder-order item, so the previous selection stays.
	 */
	void updateOrderingMenus() {
		if (currentFolder != null) {
			switch (currentFolder.getOrdering()) {
			case name:
				orderByNameAction.setSelected(true);
				break;
			case date:
				orderByLastModifiedDateAction.setSelected(true);
				break;
			case cameraDate:
				orderByCameraDateAction.setSelected(true);
				break;
			case addedDate:
				orderByAddedDateAction.setSelected(true);
				break;
			case rating:
				orderByRatingAction.setSelected(true);
				break;
			case title:
				orderByTitleAction.setSelected(true);
				break;
			case comment:
				orderByCommentAction.setSelected(true);
				break;
			case category:
				orderByCategoryAction.setSelected(true);
				break;
			case extension:
				orderByExtensionAction.setSelected(true);
				break;
			case custom:
				customOrderingAction.setSelected(true);
				break;
			case milenix:
				useMileNixOrderingAction.setSelected(true);
				break;
			}
			reverseOrderingAction.setSelected(currentFolder.isReverseOrdering());
			foldersFirstAction.setSelected(currentFolder.isFoldersFirst());
			switch (currentFolder.getFolderOrdering()) {
			case name:
				orderFoldersByNameAction.setSelected(true);
				break;
			case date:
				orderFoldersByLastModifiedDateAction.setSelected(true);
				break;
			case addedDate:
				orderFoldersByAddedDateAction.setSelected(true);
				break;
			}
			reverseFolderOrderingAction.setSelected(currentFolder.isReverseFolderOrdering());
		}
	}

	/**
	 * Custom and mileNix ordering disable reverse and folders-first. The folder-ordering items are
	 * enabled only when folders-first is also selected.
	 */
	void handleDisablingOfOrderingMenus() {
		boolean b = !(customOrderingAction.isSelected() || useMileNixOrderingAction.isSelected());
		reverseOrderingAction.setEnabled(b);
		foldersFirstAction.setEnabled(b);
		boolean foldersFirst = foldersFirstAction.isSelected();
		orderFoldersByNameAction.setEnabled(b && foldersFirst);
		orderFoldersByLastModifiedDateAction.setEnabled(b && foldersFirst);
		orderFoldersByAddedDateAction.setEnabled(b && foldersFirst);
		reverseFolderOrderingAction.setEnabled(b && foldersFirst);
	}

	/**
	 * Requires a non-null currentFolder. When saving the ordering throws, the error is shown but
	 * the folder is still invalidated and redisplayed, so the view matches what was actually
	 * stored.
	 */
	private void setOrdering(AlbumObject.Ordering ordering) {
		try {
			currentFolder.setOrdering(ordering);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
		currentFolder.invalidate();
		viewFolder(currentFolder);
		refreshCurrentNode();
	}

	private void setFolderOrdering(AlbumObject.Ordering folderOrdering) {
		try {
			currentFolder.setFolderOrdering(folderOrdering);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
		currentFolder.invalidate();
		viewFolder(currentFolder);
		refreshCurrentNode();
	}

	public List<JMenuItem> createLabelTypeItems() {
		List<JMenuItem> items = new ArrayList<JMenuItem>();
		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem item = detailsLabelTypeAction.createJRadioButtonMenuItem();
		bg.add(item);
		items.add(item);
		item = fileNameLabelTypeAction.createJRadioButtonMenuItem();
		bg.add(item);
		items.add(item);
		item = titleLabelTypeAction.createJRadioButtonMenuItem();
		item.setForeground(Color.blue);
		bg.add(item);
		items.add(item);
		item = captionLabelTypeAction.createJRadioButtonMenuItem();
		bg.add(item);
		items.add(item);
		item = keywordsLabelTypeAction.createJRadioButtonMenuItem();
		item.setForeground(KeywordsEditor.keywordsColor);
		bg.add(item);
		items.add(item);
		// Syncs the selection with the current label type first, then follows later changes to the
		// labelType setting. Each call creates a new group and registers another listener.
		labelTypeChanged();
		Config.getConfig().addPropertyChangeListener("labelType", evt -> labelTypeChanged());
		return items;
	}

	private Iterable<JMenuItem> createFlagItems() {
		List<JMenuItem> items = new ArrayList<>();
		ButtonGroup bg = new ButtonGroup();
		for (Flag f : Flag.values()) {
			// Items show only an icon. The action command holds the enum name so valueOf recovers
			// the chosen flag.
			JRadioButtonMenuItem mi = new JRadioButtonMenuItem(f.getSelectedIcon());
			mi.setToolTipText(f.toString());
			mi.setName(f.name());
			mi.setActionCommand(f.name());
			mi.addActionListener(ae -> {
		        Flag chosen = Flag.valueOf(ae.getActionCommand());
		        explorer.setFlag(chosen);
			});
			items.add(mi);
			bg.add(mi);
		}
		return items;
	}

	private Iterable<JMenuItem> createRatingItems() {
		List<JMenuItem> items = new ArrayList<>();
		ButtonGroup bg = new ButtonGroup();
		// Six items, ratings 0 through 5 inclusive. The rating is passed as its decimal string and
		// parsed back in the listener.
		for (int rating = 0; rating <= 5; rating++) {
			JRadioButtonMenuItem mi = new JRadioButtonMenuItem(Icons.get("star-gray-" + rating));
			mi.setToolTipText(Msg.get("ui.ratingToolTip", rating));
			mi.setActionCommand(Integer.toString(rating));
			mi.addActionListener(ae -> {
		        int chosen = Integer.parseInt(ae.getActionCommand());
		        explorer.setRating(chosen);
			});
			items.add(mi);
			bg.add(mi);
		}
		return items;
	}

	/**
	 * LinkedHashSet keeps the order of the preferences list and drops repeated entries.
	 */
	Set<Config.FieldType> getFieldTypes() {
		Set<Config.FieldType> types = new LinkedHashSet<Config.FieldType>();
		ListModel<Config.FieldType> model = parent.preferencesWindow.detailsViewFields.getModel();
		for (int i = 0; i < model.getSize(); i++)
			types.add(model.getElementAt(i));
		return types;
	}

	/**
	 * The tag picker is always shown for keywords labels, and for details labels only when
	 * keywords are among the configured detail fields.
	 */
	private void labelTypeChanged() {
		switch (explorer.getLabelType()) {
		case details:
			detailsLabelTypeAction.setSelected(true);
			tagPicker.setVisible(getFieldTypes().contains(Config.FieldType.keywords));
			break;
		case title:
			titleLabelTypeAction.setSelected(true);
			tagPicker.setVisible(false);
			break;
		case caption:
			captionLabelTypeAction.setSelected(true);
			tagPicker.setVisible(false);
			break;
		case fileName:
			fileNameLabelTypeAction.setSelected(true);
			tagPicker.setVisible(false);
			break;
		case keywords:
			keywordsLabelTypeAction.setSelected(true);
			tagPicker.setVisible(true);
			break;
		}
	}

	/**
	 * On first use the default views are copied from the program folder into the config folder.
	 * The copy is only made when the user copy is missing, so user edits are kept. A failed copy
	 * shows an error but still lists whatever exists.
	 */
	public void populateViewsSubMenu(JMenu menu) {
		File srcViewsDir = new File(Config.getConfig().progDir, "system/views");
		File viewsDir = new File(MiniConfig.getMiniConfig().configDir, "system/views");
		if (!viewsDir.exists() && srcViewsDir.exists()) {
			try {
				viewsDir.mkdirs();
				IO.copyFile(srcViewsDir, viewsDir);
			} catch (IOException ex) {
				Debug.showErrorDialog(parent, ex);
			}
		}
		if (viewsDir.exists()) {
			AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
			AlbumObject dummyRoot = factory.createInstance(viewsDir);
			for (AlbumObject ao : dummyRoot.getChildren()) {
				// A view's title is used as a message key when Msg can translate it; otherwise the
				// file name is shown.
				String name = Msg.isTranslated(ao.getTitle()) ? Msg.get(ao.getTitle()) : ao.getName();
				Action newViewAction = new LambdaAction<>(name, () -> {
					// Make a view object from the chosen view file, with the current folder as its source
					ViewAlbumObject viewObject = (ViewAlbumObject) factory.createInstance(ao.getFile(), getRootFolder());
					viewObject.setViewSource(currentFolder);
					viewObject.exploreView(this);
				});
				menu.add(newViewAction);
			}
		}
	}

	public void populateOrderingSubMenu(JMenu menu) {
		// One group makes the ordering choices mutually exclusive; reverse is a separate check box
		// outside the group.
		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem item = orderByNameAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByLastModifiedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByCameraDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByAddedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByRatingAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByTitleAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByCommentAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByCategoryAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderByExtensionAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = customOrderingAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = useMileNixOrderingAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		menu.addSeparator();
		menu.add(reverseOrderingAction.createJCheckBoxMenuItem());
		menu.add(shuffleAction);
		menu.addSeparator();
		menu.add(applyOrderingToSubFoldersAction);
	}

	public void populateFolderOrderingSubMenu(JMenu menu) {
		menu.add(foldersFirstAction.createJCheckBoxMenuItem());
		ButtonGroup bg = new ButtonGroup();
		JRadioButtonMenuItem item = orderFoldersByNameAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderFoldersByLastModifiedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		item = orderFoldersByAddedDateAction.createJRadioButtonMenuItem();
		bg.add(item);
		menu.add(item);
		menu.add(reverseFolderOrderingAction.createJCheckBoxMenuItem());
		// Gives the newly built items the correct enabled state right away instead of waiting for
		// the next ordering change.
		handleDisablingOfOrderingMenus();
	}

	/**
	 * Uses the platform menu shortcut modifier, which is Command on macOS and Ctrl elsewhere, so
	 * one check works on both.
	 */
	public static boolean isPortableControlDown(MouseEvent e) {
		boolean ret = (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
		return ret;
	}

    /**
     * Every label is read again from Msg, so calling this again applies whatever Msg now returns.
     * All these actions and menus must already exist.
     */
    public void setTexts() {
			convertLinkToCopyAction.putValue(Action.NAME, Msg.get("edit.convertLinkToCopy"));
			renameAction.putValue(Action.NAME, Msg.get("edit.renameFile"));
			newFolderAction.putValue(Action.NAME, Msg.get("edit.newFolder"));
			refreshAction.putValue(Action.NAME, Msg.get("edit.update"));
			openAction.putValue(Action.NAME, Msg.get("edit.open"));
			repairLinkAction.putValue(Action.NAME, Msg.get("edit.repairLink"));
			showInFilesystemAction.putValue(Action.NAME, Msg.get("edit.showInFilesystem"));
			editModeAction.putValue(Action.NAME, Msg.get("ui.edit"));
			previewAction.putValue(Action.NAME, Msg.get("ui.preview"));
			shareModeAction.putValue(Action.NAME, Msg.get("ui.share"));
			reviewModeAction.putValue(Action.NAME, Msg.get("ui.review"));
			hideExcludedAction.putValue(Action.NAME, Msg.get("edit.hideExcluded"));
			deleteAction.putValue(Action.NAME, Msg.get("edit.delete"));
			includeSelectedAction.putValue(Action.NAME, Msg.get("edit.include"));
			hideAction.putValue(Action.NAME, Msg.get("edit.hide"));
			hideAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.hideToolTip"));
			includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
			includeOriginalAction.putValue(Action.SHORT_DESCRIPTION, Msg.get("edit.includeOriginalToolTip"));
			selectAllAction.putValue(Action.NAME, Msg.get("edit.selectAll"));
			invertSelectionAction.putValue(Action.NAME, Msg.get("edit.invertSelection"));
			orderByNameAction.putValue(Action.NAME, Msg.get("ui.nameOrdering"));
			orderByLastModifiedDateAction.putValue(Action.NAME, Msg.get("ui.dateOrdering"));
			orderByCameraDateAction.putValue(Action.NAME, Msg.get("edit.cameraDateOrdering"));
			orderByAddedDateAction.putValue(Action.NAME, Msg.get("edit.addedDateOrdering"));
			orderByRatingAction.putValue(Action.NAME, Msg.get("edit.ratingOrdering"));
			orderByTitleAction.putValue(Action.NAME, Msg.get("edit.titleLabel"));
			orderByCommentAction.putValue(Action.NAME, Msg.get("ui.caption"));
			orderByCategoryAction.putValue(Action.NAME, Msg.get("info.category"));
			orderByExtensionAction.putValue(Action.NAME, Msg.get("info.type"));
			customOrderingAction.putValue(Action.NAME, Msg.get("edit.customOrdering"));
			useMileNixOrderingAction.putValue(Action.NAME, Msg.get("edit.milenixOrdering"));
			reverseOrderingAction.putValue(Action.NAME, Msg.get("edit.reverseOrdering"));
			foldersFirstAction.putValue(Action.NAME, Msg.get("edit.foldersFirst"));
			orderFoldersByNameAction.putValue(Action.NAME, Msg.get("ui.nameOrdering"));
			orderFoldersByLastModifiedDateAction.putValue(Action.NAME, Msg.get("ui.dateOrdering"));
			orderFoldersByAddedDateAction.putValue(Action.NAME, Msg.get("edit.addedDateOrdering"));
			reverseFolderOrderingAction.putValue(Action.NAME, Msg.get("edit.reverseOrdering"));
			shuffleAction.putValue(Action.NAME, Msg.get("edit.shuffleOrdering"));
			includeNodeAction.putValue(Action.NAME, Msg.get("edit.include"));
			excludeNodeAction.putValue(Action.NAME, Msg.get("edit.exclude"));
			deleteNodeAction.putValue(Action.NAME, Msg.get("edit.delete"));
			renameNodeAction.putValue(Action.NAME, Msg.get("edit.renameFile"));
			orderingSubMenu.setText(Msg.get("edit.ordering"));
			folderOrderingSubMenu.setText(Msg.get("edit.folderOrdering"));
			saveCopyAsAction.putValue(Action.NAME, Msg.get("edit.saveCopyAs"));
			templatesMenu.setText(Msg.get("edit.newPage"));
    }
}
