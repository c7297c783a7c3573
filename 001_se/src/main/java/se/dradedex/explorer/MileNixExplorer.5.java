package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.imageio.metadata.IIOMetadata;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.review.ReviewMode;
import net.milenix.undo.EditGroup;

import se.dradedex.component.AutoSelectingTreeCellEditor;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.Hour;
import se.dradedex.component.JNotification;
import se.dradedex.component.JOnOffButton;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WaitCursor;
import se.dradedex.component.search.UITarget;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.ActionTracker;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JNotificationsPopup;
import se.dradedex.milenix.JRenameDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.MyDesktop;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.MappedAction;
import se.dradedex.util.Orientation;
import se.dradedex.util.Platform;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {
    static final KeyStroke backspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0);
    /**
     * The menu shortcut mask is Cmd on Mac and Ctrl elsewhere.
     */
    static final KeyStroke cmdBackspace = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
    static final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    static final KeyStroke f2 = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    static final KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    static final KeyStroke ctrlA = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    static final KeyStroke altEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK);
    static final KeyStroke shiftEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
    static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke(KeyEvent.VK_N,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);

    /**
     * A character keystroke matches the typed character, so '+' and '-' work whether they are
     * reached with Shift or from the keypad.
     */
    static final KeyStroke plus = KeyStroke.getKeyStroke('+');
    static final KeyStroke minus = KeyStroke.getKeyStroke('-');
    /**
     * Main-row and numpad plus, minus and zero report different key codes, so each zoom command is
     * bound to both.
     */
    static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumPlus = KeyStroke.getKeyStroke(KeyEvent.VK_ADD,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumMinus = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlZero = KeyStroke.getKeyStroke(KeyEvent.VK_0,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    static final KeyStroke ctrlNumZero = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());

    public final MileNixFrame parent;
    AlbumObject currentFolder;
    ImageCache imageCache;
    MouseAdapter mouseOnComponentAdapter;
    private FocusListener componentFocusListener;
    private MouseMotionListener mouseMotionOnComponentListener;
    private MouseAdapter mouseOnTreeAdapter;
    private Point startingPoint;

    private HistoryNavigator historyNavigator;


    @ToolTipText("ui.zoom")
    JSlider thumbZoomSlider;

    @Text("ui.up") @Icon("16x16/folder-up.svg")
    public Action parentFolderAction;
    @Text("edit.update") @ActionCommand("browserRefresh") @Shortcut("F5")
    public Action refreshAction;
    @Text("edit.addressBar")
    public Action addressBarAction;
    @Text("edit.filterBar") @Icon("16x16/filter.svg")
    public Action filterBarAction;
    @Text("ui.folderProperties") @Icon("16x16/properties-right.svg")
    public Action folderPropertiesAction;
    public Action closeFilterBarAction;
    public Action hideExcludedAction;
    private Action renameAction;

    public Action repairLinkAction;
    public Action openAction;
    public Action showInFilesystemAction;
    private JMenuItem showTargetMenuItem;

    @Text("ui.explore") @Icon("16x16/view-explore.svg")
    public Action explorerAction;
    @Icon("16x16/view-edit.svg")
    public Action editModeAction;
    public Action previewAction;
    public Action shareModeAction;
    public Action reviewModeAction;
    @Text("ui.notifications") @ToolTipText("ui.notifications")
    public Action notificationButtonAction;

    JNotificationsPopup notificationsPopup;
    @Text("ui.edit") @Icon("16x16/view-edit.svg")
    public Action propertiesAction;
    @Text("edit.folderThumbnail") @Icon("16x16/folderthumb.svg")
    private ToggleAction useAsFolderThumbnailAction;
    private Action convertLinkToCopyAction;
    public Action deleteAction;
    public Action saveCopyAsAction;
    @Icon("18x18/new-folder_18.svg")
    public Action newFolderAction;
    public Action includeSelectedAction;
    @Text("ui.zoomIn")
    public Action zoomInAction;
    @Text("ui.zoomOut")
    public Action zoomOutAction;
    @Text("ui.reset")
    public Action resetZoomAction;
    public ToggleAction includeOriginalAction;
    @Text("edit.useOriginal") @ToolTipText("edit.useOriginalToolTip")
    public ToggleAction useOriginalAction;
    public ToggleAction hideAction;


    private void init() throws Exception {
        // These actions are enabled only while a project is loaded.
        wrapInFolderAction.enabledProperty().bind(parent.projectLoadedProperty());
        flattenAction.enabledProperty().bind(parent.projectLoadedProperty());
        groupByDateAction.enabledProperty().bind(parent.projectLoadedProperty());
        groupByPlaceAction.enabledProperty().bind(parent.projectLoadedProperty());
        groupByKeywordsAction.enabledProperty().bind(parent.projectLoadedProperty());
        groupByCreatorAction.enabledProperty().bind(parent.projectLoadedProperty());
        groupByCalendarAction.enabledProperty().bind(parent.projectLoadedProperty());
        groupAlphabeticallyAction.enabledProperty().bind(parent.projectLoadedProperty());
        printAction.enabledProperty().bind(parent.projectLoadedProperty());

        setRAWSettingsClipboard(null);
        // Paste availability is rechecked on every selection change.
        explorer.selectionModel.addSelectionListener(sm -> {
            updatePasteAction();
        });

        // A double click on the first label-type button opens the details-view field settings.
        labelTypeButtonGroup.getButtonPanel().getComponent(0).addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    UITarget detailsViewFieldsTarget = new UITarget(parent.preferencesWindow.detailsViewFields);
                    detailsViewFieldsTarget.open(e);
                }
            }
        });
        copyFiltersAction = new AbstractAction(Msg.get("edit.copy")) {
            public void actionPerformed(ActionEvent e) {
                MileNixObject jao = explorer.selectionModel.getSingleSelected();
                // Copying needs exactly one selected object with a displayable image.
                if (jao == null || !jao.ao.hasDisplayableImage()) {
                    return; // Should not happen, the action is disabled
                }
                FilterList fl = (FilterList) jao.ao.getProperties().get("filterList");
                imageFilterClipboard = FilterList.clone(fl);
            }
        };
        pasteFiltersAction = new AbstractAction(Msg.get("edit.paste")) {
            public void actionPerformed(ActionEvent e) {
                List<MileNixObject> objects = explorer.selectionModel.getSelectedObjects();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    for (MileNixObject jao : objects) {
                        if (!jao.ao.hasDisplayableImage()) {
                            continue;
                        }
                        AlbumObjectProperties props = jao.ao.getProperties();
                        FilterList fl = props.get("filterList", null);
                        if (fl != null) {
                            List<MileNixImageFilter> filters = fl.getFilters();
                            // Only add filters that do not already exist
                            for (MileNixImageFilter filter : imageFilterClipboard.getFilters()) {
                                if (fl.findExisting(filter) == null) {
                                    filters.add(filter);
                                    fl.setPosition(fl.getPosition() + 1);
                                }
                            }
                        } else {
                            fl = FilterList.clone(imageFilterClipboard);
                        }
                        props.putHidden("filterList", fl);
                        props.store(false);
                        jao.ao.updateRepresentingIcon();
                    }
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                }
                setCursor(Cursor.getDefaultCursor());
            }
        };

        removeFiltersAction = new AbstractAction(Msg.get("remove")) {
            public void actionPerformed(ActionEvent e) {
                List<MileNixObject> objects = explorer.selectionModel.getSelectedObjects();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    for (MileNixObject jao : objects) {
                        if (!jao.ao.hasDisplayableImage()) {
                            continue;
                        }
                        AlbumObjectProperties props = jao.ao.getProperties();
                        props.remove("filterList");
                        props.store();
                        jao.ao.updateRepresentingIcon();
                    }
                } catch (IOException ex) {
                    // Same as paste: a failure ends the loop, and the cursor is reset afterwards.
                    Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                }
                setCursor(Cursor.getDefaultCursor());
            }
        };

        renameAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, f2);
            }
            public void actionPerformed(ActionEvent e) {
                List<MileNixObject> sel = explorer.selectionModel.getSelectedObjects();
                // One selected object is renamed in place, several go to the rename dialog, and
                // with none nothing happens.
                if (sel.size() == 1) {    // own editor
                    sel.get(0).setRenaming();
                } else if (sel.size() > 1) {    // Open a dialog
                    JRenameDialog.show(parent, sel.stream()
                            .map(jao -> jao.ao)
                            .collect(Collectors.toList()));
                }
            }
        };

        refreshAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                explorer.refreshAction.actionPerformed(e);
                // The browser panel is refreshed only while it is showing.
                if (browserPanel.isShowing()) {
                    browserPanel.refreshAction.actionPerformed(e);
                }
            }
        };

        openAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                open(explorer.selectionModel.getFocusedObject(), e.getModifiers());
            }
        };
        openAction.putValue(Action.ACCELERATOR_KEY, enter);

        // Same code as openAction
        repairLinkAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                open(explorer.selectionModel.getFocusedObject(), e.getModifiers());
            }
        };

        showInFilesystemAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                List<MileNixObject> list = explorer.selectionModel.getSelectedObjects();
                for (MileNixObject jao : list) {
                    // Links are resolved, so the target's location is shown rather than the
                    // link's.
                    File dest = LinkFile.getResolvedTarget(jao.ao);
                    MyDesktop.getDesktop().browseFileDirectory(dest);
                }
            }
        };

        editModeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                propertiesAction.actionPerformed(e);
            }
        };

        shareModeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                String albumURL = (String) getRootFolder().getProperties().get("albumURL");
                // Sharing needs the album's "albumURL" in the root folder's properties. Without it
                // the user gets an error and the view does not change.
                if (albumURL == null) {
                    JOptionPane.showMessageDialog(MileNixExplorer.this,
                            Msg.get("ui.notUploaded"),
                            Msg.get("ui.errorOccured"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String title = (String) getRootFolder().getProperties().get("title");
                // Without a stored title, the root folder's name is used.
                if (title == null) {
                    title = getRootFolder().getName();
                }
                sharePanel.updateAlbumInformation(
                        albumURL,
                        title,
                        getRootFolder().getThumbnailPath());
                viewPanel.setSelectedCard(sharePanel);
            }
        };

        hideExcludedAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                applyFilters();
                updateStatusBar();
            }
        };

        closeFilterBarAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, escape);
            }
            public void actionPerformed(ActionEvent e) {
                // SELECTED_KEY is cleared before the action runs, so the filter bar action sees
                // the off state and hides the bar.
                filterBarAction.putValue(Action.SELECTED_KEY, false);
                filterBarAction.actionPerformed(e);
            }
        };

        addressBarAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The address bar follows the menu item, whose model is shared with the
                // preferences checkbox, and the change is saved.
                addressBar.setVisible(addressBarMenuItem.isSelected());
                parent.preferencesWindow.savePreferences();
            }
        };

        deleteAction = new AbstractAction() {
            {
                // On Mac, delete is Cmd+Backspace, and the same choice is made where the key is
                // registered on explorer.
                putValue(ACCELERATOR_KEY, Platform.isMac() ? cmdBackspace : delete);
            }

            public void actionPerformed(ActionEvent e) {
                List<MileNixObject> list = explorer.selectionModel.getSelectedObjects();
                if (list.isEmpty())
                    return;
                // Only non-link objects are counted for the warning. Selecting 3 objects of which
                // 1 is a link reports 2. A selection made only of links is deleted without asking.
                int physicalFilesOrFoldersSelected = 0;
                for (MileNixObject jao : list) {
                    if (jao.ao.isLink())
                        continue;
                    physicalFilesOrFoldersSelected += 1;
                }

                if (physicalFilesOrFoldersSelected > 0) {
                    int answer = JOptionPane.showConfirmDialog(MileNixExplorer.this,
                            Msg.get("edit.deletePermanentlyInfo", physicalFilesOrFoldersSelected),
                            Msg.get("edit.deleteFilesTitle"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (answer != JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                try {
                    // An IOException ends the loop. Objects deleted before the failure stay
                    // removed, and the view and tree node are still refreshed below.
                    for (MileNixObject jao : list) {
                        jao.ao.delete();
                        explorer.remove(jao);
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MileNixExplorer.this,
                            ex.getMessage(),
                            Msg.get("edit.deleteFilesTitle"), JOptionPane.ERROR_MESSAGE);
                }
                explorer.validate();
                explorer.repaint();
                refreshCurrentNode();   // Also update the folder tree node
            }
        };

        saveCopyAsAction = new AbstractAction() {
            private FileChooser chooser;

            public void actionPerformed(ActionEvent e) {
                MileNixObject jao = explorer.selectionModel.getFocusedObject();
                // The chooser is created on first use and kept. The start directory is set only
                // then, so later saves open in the last directory used.
                if (chooser == null) {
                    chooser = ChooserFactory.createFileChooser(parent);
                    chooser.setDialogTitle(Msg.get("edit.saveCopyAs"));
                    chooser.setCurrentDirectory(jao.ao.getFile().getParentFile());
                }
                // The proposed name is always the source file's name in the chooser's current
                // directory.
                File proposed = new File(chooser.getCurrentDirectory(), jao.ao.getFile().getName());
                chooser.setSelectedFile(proposed);
                int returnVal = chooser.showSaveDialog(MileNixExplorer.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File newFile = chooser.getSelectedFile();
                    // A name without any dot gets ".jpg", so "holiday" becomes "holiday.jpg". A
                    // dot anywhere in the name counts as an extension.
                    if (newFile.getName().indexOf('.') == -1) {
                        newFile = new File(newFile.getParentFile(), newFile.getName() + ".jpg");
                    }
                    boolean write = true;
                    if (newFile.exists()) {
                        int response = JOptionPane.showConfirmDialog(MileNixExplorer.this,
                                Msg.get("edit.fileAlreadyExistsWarning", jao.ao.getFile().getName()),
                                Msg.get("edit.saveCopyAs"), JOptionPane.YES_NO_OPTION);
                        if (response != JOptionPane.YES_OPTION) {
                            write = false;
                        }
                    }
                    if (write) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        try {
                            BufferedImage im = (BufferedImage) jao.ao.loadImage();
                            FilterPipeline pipeline = new FilterPipeline(jao.ao);
                            // The copy is saved with the object's filters applied, not as the raw
                            // image.
                            im = pipeline.processFilters(im);
                            // Metadata is optional. If it cannot be read, the image is saved
                            // without it.
                            IIOMetadata meta = null;
                            try {
                                meta = FileFilters.getMetaData(jao.ao.getFile());
                            } catch (IOException _e) {
                                // No metadata, ignore
                            }
                            FileFilters.saveImageWithWriter(im, newFile, parent.engine, meta,
                                    FileFilters.getCapableWriter(
                                            IO.extensionOf(newFile).toLowerCase()));
                            // Rotation support
                            if (meta != null && (jao.ao.getOrientation() != Orientation.normal)) {
                                try {
                                    RotationSupport.setOrientation(1, newFile);
                                } catch (IOException _e) {
                                    // ignore
                                }
                            }
                            // After a successful save, the folder containing the new file is
                            // shown.
                            MyDesktop.getDesktop().browseFileDirectory(newFile);
                        } catch (IOException ex) {
                            Debug.showErrorDialog(MileNixExplorer.this, ex);
                        } finally {
                            setCursor(Cursor.getDefaultCursor());
                        }
                    }
                }
            }
        };

        includeSelectedAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // All inclusion changes made in this block form one edit under the "include"
                // label, closed when the try block exits.
                try (EditGroup _v = new EditGroup(Msg.get("edit.include"))) {
                    List<MileNixObject> list = getSelectMileNixObjects();
                    for (MileNixObject jao : list) {
                        jao.setIncluded(true);
                        applyFilter(jao);
                    }
                    syncModel();
                    // In edit mode the editor image is refreshed, and in explorer mode only the
                    // tree is repainted.
                    if (!isExplorerMode()) {
                        editor.updateImage(false);
                    } else
                        tree.repaint();
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                }
            }
        };
        includeSelectedAction.putValue(Action.ACCELERATOR_KEY, plus);

        registerKeyboardAction(excludeSelectedAction, minus, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        browserPanel.registerKeyboardAction(explorerAction, "change-to-explorer-view", escape,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        sharePanel.registerKeyboardAction(explorerAction, escape,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        includeOriginalAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                // Including the original switches "use original" off first and runs its action.
                if (isSelected()) {
                    useOriginalAction.setSelected(false);
                    useOriginalAction.actionPerformed(e);
                }
                AlbumSynchronizer sync = new AlbumSynchronizer(parent.engine);
                List<MileNixObject> list = getSelectMileNixObjects();
                for (MileNixObject jao : list) {
                    Category cat = jao.ao.getCategory();
                    // Only images and videos are touched. deleteOriginal runs for each of them
                    // whichever way the toggle goes.
                    if (cat != Category.image
                            && cat != Category.video)
                        continue;
                    try {
                        jao.ao.setIncludeOriginal(isSelected());
                    } catch (IOException ex) {
                        // A failure on one object shows a dialog, and the loop continues with the
                        // rest.
                        Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                    }
                    sync.deleteOriginal(jao.ao);
                }
            }
        };

        hideAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                new AlbumSynchronizer(parent.engine);
                List<MileNixObject> list = getSelectMileNixObjects();
                try {
                    for (MileNixObject jao : list) {
                        // Hiding applies only to folders and web pages. Other objects in the
                        // selection are skipped.
                        if (!jao.ao.isFolder() && jao.ao.getCategory() != Category.webPage)
                            continue;
                        jao.ao.setHidden(isSelected());
                    }
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(MileNixExplorer.this, ex);
                }
            }
        };

        selectAllAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                explorer.selectionModel.selectAll();
            }
        };
        selectAllAction.putValue(Action.ACCELERATOR_KEY, ctrlA);
        invertSelectionAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                explorer.selectionModel.invertSelection();
            }
        };

        reviewModeAction = new AbstractAction() {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
            }

            public void actionPerformed(ActionEvent e) {
                // In edit mode, the object shown in the editor is selected and focused first, so
                // review mode starts from it.
                if (isEditMode()) {
                    MileNixObject jao = explorer.getMileNixObject(editor.getAO());
                    explorer.selectionModel.selectSingle(jao);
                    jao.requestFocusInWindow();
                }
                ReviewMode rm = new ReviewMode(explorer, MileNixExplorer.this);
                rm.setVisible(true);
            }
        };

        orderByNameAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.name);
            }
        };
        orderByLastModifiedDateAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.date);
            }
        };
        orderByCameraDateAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.cameraDate);
            }
        };
        orderByAddedDateAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.addedDate);
            }
        };
        orderByRatingAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.rating);
            }
        };
        orderByTitleAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.title);
            }
        };
        orderByCommentAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.comment);
            }
        };
        orderByCategoryAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.category);
            }
        };
        orderByExtensionAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.extension);
            }
        };
        customOrderingAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.custom);
            }
        };
        useMileNixOrderingAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setOrdering(AlbumObject.Ordering.milenix);
            }
        };
        reverseOrderingAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    currentFolder.setReverseOrdering(isSelected());
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
                // The folder is invalidated before viewFolder so the view is rebuilt with the new
                // flag rather than from the prior state.
                currentFolder.invalidate();
                viewFolder(currentFolder);
                refreshCurrentNode();   // Explorer actions will NOT update this.
            }
        };
        foldersFirstAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    currentFolder.setFoldersFirst(isSelected());
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
                currentFolder.invalidate();
                viewFolder(currentFolder);
            }
        };

        orderFoldersByNameAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setFolderOrdering(AlbumObject.Ordering.name);
            }
        };
        orderFoldersByLastModifiedDateAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setFolderOrdering(AlbumObject.Ordering.date);
            }
        };
        orderFoldersByAddedDateAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                setFolderOrdering(AlbumObject.Ordering.addedDate);
            }
        };
        reverseFolderOrderingAction = new ToggleAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    currentFolder.setReverseFolderOrdering(isSelected());
                } catch (IOException ex) {
                    Debug.showErrorDialog(MileNixExplorer.this, ex);
                }
                currentFolder.invalidate();
                viewFolder(currentFolder);
                refreshCurrentNode();   // Explorer actions will NOT update this.
            }
        };

        shuffleAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Shuffling reorders the components themselves. syncModel then records that order
                // under the "shuffle" edit message.
                Component[] comps = explorer.getComponents();
                Collections.shuffle(Arrays.asList(comps));
                explorer.removeAll();
                for (Component comp : comps) {
                    explorer.add(comp);
                }
                explorer.validate();
                explorer.repaint();
                syncModel(Msg.get("edit.shuffleOrdering"));
                try {
                    // The folder is switched to custom ordering after syncing, and the ordering
                    // menus are updated to match.
                    currentFolder.setOrdering(AlbumObject.Ordering.custom);
                    customOrderingAction.setSelected(true);
                    handleDisablingOfOrderingMenus();
                } catch (IOException _e) { }
            }
        };

        includeNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    currentFolder.setIncluded(true);
                    tree.repaint();
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        };
        excludeNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    currentFolder.setIncluded(false);
                    tree.repaint();
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        };
        deleteNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The parent is taken before the delete so the tree can move to it afterwards.
                    AlbumObject parent = currentFolder.getParent();
                    currentFolder.delete();
                    selectNode(parent);
                    refreshCurrentNode();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MileNixExplorer.this,
                            ex.getMessage(),
                            Msg.get("edit.deleteFilesTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        renameNodeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                tree.startEditingAtPath(tree.getLeadSelectionPath());
            }
        };
        notificationButtonAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                notificationsPopup.show(parent.toolBars.notificationButton, 0, parent.toolBars.notificationButton.getHeight());
            }
        };
        effectsMenu = new JEffectsMenu(parent.context);
        populateViewsSubMenu(explorerViewsMenu);
        populateOrganizeMenu(componentOrganizeMenu);
        populateOrganizeMenu(explorerOrganizeMenu);

        // Layout comes here

        JPanel contentPane = this;
        contentPane.setLayout(new BorderLayout());
        explorerSplitPane.setOneTouchExpandable(true);
        // With a resize weight of 1.0, all extra width goes to the left component, and the folder
        // properties panel keeps its width.
        explorerSplitPane.setResizeWeight(1.0);
        explorerSplitPane.setContinuousLayout(true);
        explorerSplitPane.setDividerSize(8);
        explorerSplitPane.addPropertyChangeListener("dividerLocation", evt -> {
            // This is the width left to the right-hand component. With a 1000-pixel split and the
            // divider at 990 it is 10, which is 20 or less, so the properties toggle reads as off;
            // any visible panel wider than 20 reads as on.
            int panelWidth = explorerSplitPane.getWidth() - explorerSplitPane.getDividerLocation();
            folderPropertiesAction.putValue(Action.SELECTED_KEY, panelWidth > 20);
        });

        explorerScrollPane.setPreferredSize(new Dimension(420, 80));
        Config.getConfig().bind("explorerScrollSpeed", pce -> {
            explorerScrollPane.getVerticalScrollBar().setUnitIncrement(
                    Config.getConfig().getExplorerScrollSpeed());
        });

        if (Platform.isMac()) {
            // On Mac the vertical scrollbar is always shown.
            explorerScrollPane.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        }
        // There is never a horizontal scrollbar, so explorer has to fit its contents to the
        // viewport width.
        explorerScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // After each structure change, the model is synced (with the event's message when objects
        // are given), the tree is refreshed from its root, the current folder is reselected and
        // the status bar is updated.
        explorer.addStructureListener(e -> {
            if (e.getObjects() != null) {
                syncModel(e.getMessage());
            } else {
                syncModel();
            }
            refreshFrom((FolderTreeNode)(tree.getModel().getRoot()));
            selectNode(currentFolder);
            updateStatusBar();
            TipOfTheDay.showSpeechBubble(parent.mainSettingsPanel.makeAlbumButton,
                    new Hour(3), Msg.get("tip.updateChanges", Msg.get("ui.makeAlbum")), 8);
        });

        explorer.configureKeys(explorerScrollPane);
        // Space starts review mode only while explorer itself has focus. A space typed into a
        // child, such as a label editor, is not captured.
        explorer.getInputMap(JComponent.WHEN_FOCUSED).
                put(space, "reviewModeAction");
        explorer.getActionMap().
                put("reviewModeAction", reviewModeAction);
        // Back and forward use the keystrokes stored in their own actions. They are bound on
        // explorer for any focused descendant and on tree only while it has focus.
        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
                put((KeyStroke) backAction.getValue(Action.ACCELERATOR_KEY), "backAction");
        explorer.getActionMap().
                put("backAction", backAction);
        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
                put((KeyStroke) forwardAction.getValue(Action.ACCELERATOR_KEY), "forwardAction");
        explorer.getActionMap().
                put("forwardAction", forwardAction);
        tree.getInputMap(JComponent.WHEN_FOCUSED).
                put((KeyStroke) backAction.getValue(Action.ACCELERATOR_KEY), "backAction");
        tree.getActionMap().
                put("backAction", backAction);
        tree.getInputMap(JComponent.WHEN_FOCUSED).
                put((KeyStroke) forwardAction.getValue(Action.ACCELERATOR_KEY), "forwardAction");
        tree.getActionMap().
                put("forwardAction", forwardAction);

        contentPane.add(splitPane, BorderLayout.CENTER);
        treeScrollPane.getViewport().add(tree);
        JScrollPane sp = new JScrollPane(albumManager);
        sp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
        sp.getVerticalScrollBar().setUnitIncrement(8);
        albumsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, MileNixColor.border));
        albumsPanel.add(projectGroupsPanel, BorderLayout.NORTH);
        albumsPanel.add(sp, BorderLayout.CENTER);
        leftPanel.add(albumsPanel, BorderLayout.CENTER);
        leftPanel.add(parent.mainSettingsPanel, BorderLayout.SOUTH);
        Dimension panelDimension = new Dimension(parent.mainSettingsPanel.getPreferredSize().width,
                treeScrollPane.getHeight() + parent.mainSettingsPanel.getHeight());
        leftPanel.setMinimumSize(panelDimension);
        leftPanel.setPreferredSize(panelDimension);
        explorerScrollPane.setViewportView(explorer);
        explorer.setAutoscrolls(true);

        initToolBar();
        Box bottomStack = Box.createVerticalBox();

        JPanel explorerTop = new JPanel(new BorderLayout());
        explorerTop.add(toolBar, BorderLayout.CENTER);
        explorerTop.add(labelTypeButtonGroup, BorderLayout.EAST);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));
        JPanel explorerViewPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
                0, 3));
        explorerViewPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        southPanel.add(addressBar, BorderLayout.CENTER);
        southPanel.add(explorerViewPanel, BorderLayout.LINE_END);
        JToggleButton filterBarButton = new JOnOffButton(MappedAction.nameToToolTip(filterBarAction));
        explorerViewPanel.add(filterBarButton);
        final JToggleButton folderPropertiesButton = new JOnOffButton(MappedAction.nameToToolTip(folderPropertiesAction));
        explorerViewPanel.add(folderPropertiesButton);

        explorerViewPanel.add(Box.createHorizontalStrut(10));

        thumbZoomSlider.addChangeListener(e -> {
            // The slider value is a percentage, so 85 gives a scale of 0.85. The raw value is also
            // saved as "iconScale" in this package's user preferences on every change.
            double scale = thumbZoomSlider.getValue() / 100.0;
            explorer.setIconScale(scale);
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            prefs.putInt("iconScale", thumbZoomSlider.getValue());
        });
        thumbZoomSlider.setPreferredSize(new Dimension(80, 20));
        thumbZoomSlider.setFocusable(false);

        JPlainButton zoomOut = new JPlainButton(Icons.get("zoom-out", 12));
        zoomOut.setToolTipText("60%");
        zoomOut.addActionListener(ae -> thumbZoomSlider.setValue(60));
        explorerViewPanel.add(zoomOut);

        explorerViewPanel.add(thumbZoomSlider);
        JPlainButton zoomIn = new JPlainButton(Icons.get("zoom-in", 16));
        zoomIn.setToolTipText("100%");
        zoomIn.addActionListener(ae -> thumbZoomSlider.setValue(100));
        explorer.addMouseWheelListener(e -> {
            if ((e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
                // Wheel zoom applies only with the menu shortcut key held. getUnitsToScroll is
                // positive when scrolling down, so down shrinks the icons: value 100 with 3 units
                // becomes 97. The slider keeps the value within its own range, and the change
                // listener applies it.
                thumbZoomSlider.setValue(thumbZoomSlider.getValue() - e.getUnitsToScroll());
            } else {
                // scroll explorerScrollPane
                e.getComponent().getParent().dispatchEvent(e);
            }
        });
        explorerViewPanel.add(zoomIn);
        explorerTop.add(southPanel, BorderLayout.SOUTH);
        explorerCard.add(explorerTop, BorderLayout.NORTH);
        explorerCard.add(explorerSplitPane, BorderLayout.CENTER);
        bottomStack.add(tagPicker);
        bottomStack.add(filterBar);
        explorerCard.add(bottomStack, BorderLayout.SOUTH);

        filterBar.setVisible(false);

        welcomePanel.setName("welcomePanel");
        explorerCard.setName("explorerPanel");
        editor.setName("editPanel");
        viewPanel.add(welcomePanel, "welcomePanel");
        viewPanel.add(explorerCard, "explorerPanel");
        viewPanel.add(editor, "editPanel");
        viewPanel.add(sharePanel, "SharePanel");
        // As focus cycle roots, these panels keep Tab traversal inside them.
        viewPanel.setFocusCycleRoot(true);
        explorerCard.setFocusCycleRoot(true);
        viewPanel.setSelectedCard(welcomePanel);

        rightPanel.add(topPanel, BorderLayout.NORTH);

        JToggleButton explorerButton = viewModeBar.createToggleButton(explorerAction);
        JToggleButton editModeButton = viewModeBar.createToggleButton(editModeAction);
        JButton reviewModeButton = viewModeBar.createButton(reviewModeAction);
        JToggleButton shareModeButton = viewModeBar.createToggleButton(shareModeAction);

        // Each action stores its toggle button under "toggleButton" for later lookup.
        explorerAction.putValue("toggleButton", explorerButton);
        editModeAction.putValue("toggleButton", editModeButton);
        previewAction.putValue("toggleButton", previewButton);
        shareModeAction.putValue("toggleButton", shareModeButton);

        previewButton.setIcon(Icons.small("btn-view"));
        shareModeButton.setIcon(Icons.small("view-share"));
        reviewModeButton.setIcon(Icons.small("view-slideshow"));
        viewModeBar.add(explorerButton);
        viewModeBar.add(editModeButton);
        viewModeBar.add(reviewModeButton);
        viewModeBar.add(shareModeButton);

        topPanel.add(viewModeBar,BorderLayout.WEST);
        topPanel.add(Box.createVerticalStrut(36), BorderLayout.CENTER);
        setPreviewMode(Config.getConfig().getPreviewMode());
        JPanel viewAndNotificationPanel = new JPanel(new BorderLayout());
        viewAndNotificationPanel.add(viewPanel,BorderLayout.CENTER);
        viewAndNotificationPanel.add(notificationPanel,BorderLayout.NORTH);
        rightPanel.add(viewAndNotificationPanel, BorderLayout.CENTER);
        splitPane.add(leftPanel, JSplitPane.LEFT);
        splitPane.add(rightPanel, JSplitPane.RIGHT);
        splitPane.setDividerSize(3);

        topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));
        treeScrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MileNixColor.border));

        tree.setBorder(BorderFactory.createEmptyBorder(1, Platform.isMac() ? 6 : 2, 1, 1));
        viewPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));

        contentPane.setBorder(null);
        splitPane.setBorder(null);
        explorerScrollPane.setBorder(null);

        parent.getNotificationManager().addPropertyChangeListener
                ("oldNotificationsList", evt -> {
                    // Notification changes can arrive off the event thread, so UI updates are
                    // moved onto it.
                    SwingUtilities.invokeLater(notificationsPopup::updateNotifications);
                });
        parent.getNotificationManager().addPropertyChangeListener
                ("newActiveNotification", evt -> {
                    MileNixUtilities.runOnAWT(() -> {
                        setNotification((JNotification)evt.getNewValue());
                    });
                });

        // Install action and listener
        explorer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(backspace, "parentFolder");
        explorer.getActionMap().put("parentFolder", parentFolderAction);
        // open Folder or Entry
        explorer.registerKeyboardAction(openAction, "openAction", enter,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        explorer.registerKeyboardAction(renameAction, "editNameAction", f2,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        explorer.registerKeyboardAction(openAction, "openAction", shiftEnter,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        editor.registerKeyboardAction(openAction, "openAction", shiftEnter,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        explorer.registerKeyboardAction(newFolderAction, "newFolderAction", ctrlShiftN,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        explorer.registerKeyboardAction(propertiesAction, "propertiesAction", altEnter,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(deleteAction, "deleteAction", Platform.isMac() ? cmdBackspace : delete,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        explorer.registerKeyboardAction(closeFilterBarAction, "closeFilterBarAction", escape,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(includeSelectedAction, "includeSelectedAction", plus,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(excludeSelectedAction, "excludeSelectedAction", minus,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        explorer.registerKeyboardAction(zoomInAction, "zoomIn", ctrlPlus,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(zoomOutAction, "zoomOut", ctrlMinus,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(zoomInAction, "zoomIn", ctrlNumPlus,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(zoomOutAction, "zoomOut", ctrlNumMinus,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(resetZoomAction, "resetZoom", ctrlZero,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        explorer.registerKeyboardAction(resetZoomAction, "resetZoom", ctrlNumZero,
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        componentPopup.add(openAction);
        componentPopup.add(propertiesAction);
        componentPopup.add(cutAction);
        componentPopup.add(copyAction);
        componentPopup.addSeparator();
        componentPopup.add(showInFilesystemAction);
        componentPopup.add(showTargetMenuItem);
        componentPopup.addSeparator();
        componentPopup.add(extensionsMenu);
        componentPopup.addSeparator();
        componentPopup.add(useAsFolderThumbnailAction.createJCheckBoxMenuItem());
        componentPopup.addSeparator();
        // "Folders first" comes first, separated from the sort keys.
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.foldersFirst));
        orderSelectedByMenu.addSeparator();
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.name));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.date));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.cameraDate));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.addedDate));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.rating));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.title));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.comment));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.category));
        orderSelectedByMenu.add(new OrderSelectedAction(AlbumObject.Ordering.extension));
        orderSelectedByMenu.add(shuffleSelectedAction);
        componentPopup.add(componentOrganizeMenu);
        componentPopup.add(orderSelectedByMenu);
        componentPopup.addSeparator();
        representingImageMenu.add(new ActionTracker(attachImageAction));
        representingImageMenu.add(new ActionTracker(deleteAttachedImageAction));
        audioClipMenu.add(new ActionTracker(attachAudioClipAction));
        audioClipMenu.add(new ActionTracker(recordAudioClipAction));
        audioClipMenu.add(new ActionTracker(playAudioClipAction));
        audioClipMenu.add(new ActionTracker(deleteAudioClipAction));
        attachementsMenu.add(representingImageMenu);
        attachementsMenu.add(audioClipMenu);
        componentPopup.add(attachementsMenu);
        rawSettingsMenu.add(copyRAWSettingsAction);
        rawSettingsMenu.add(pasteRAWSettingsAction);
        rawSettingsMenu.add(resetRAWSettingsAction);
        componentPopup.add(rawSettingsMenu);

        imageFiltersMenu = new JMenu(Msg.get("edit.filtersHeading"));
        imageFiltersMenu.add(copyFiltersAction);
        imageFiltersMenu.add(pasteFiltersAction);
        imageFiltersMenu.add(removeFiltersAction);
        componentPopup.add(imageFiltersMenu);

        componentPopup.add(effectsMenu);
        componentPopup.addSeparator();

        componentPopup.add(excludeSelectedAction);
        componentPopup.add(hideAction.createJCheckBoxMenuItem());
        componentPopup.add(includeOriginalAction.createJCheckBoxMenuItem());
        componentPopup.add(useOriginalAction.createJCheckBoxMenuItem());
        for (JMenuItem ratingItem : createRatingItems()) {
            ratingSubMenu.add(ratingItem);
        }
        componentPopup.add(ratingSubMenu);
        for (JMenuItem flagItem : createFlagItems()) {
            flagSubMenu.add(flagItem);
        }
        componentPopup.add(flagSubMenu);
        componentPopup.addSeparator();
        componentPopup.add(printAction);
        componentPopup.add(saveCopyAsAction);
        componentPopup.add(convertLinkToCopyAction);
        componentPopup.add(deleteAction);
        componentPopup.add(renameAction);

        brokenLinkPopup.add(repairLinkAction);
        brokenLinkPopup.add(invertSelectionAction);
        brokenLinkPopup.addSeparator();
        brokenLinkPopup.add(excludeSelectedAction);
        brokenLinkPopup.addSeparator();
        brokenLinkPopup.add(deleteAction);
        brokenLinkPopup.add(renameAction);

        explorerPopup.add(backAction);
        explorerPopup.add(forwardAction);
        explorerPopup.addSeparator();
        explorerPopup.add(pasteAction);
        explorerPopup.add(selectAllAction);
        explorerPopup.add(selectExcludedAction);
        explorerPopup.add(invertSelectionAction);
        explorerPopup.add(reviewModeAction);
        explorerPopup.addSeparator();
        addressBarMenuItem = new JCheckBoxMenuItem(addressBarAction);
        // The menu item shares its button model with the preferences checkbox, so both always show
        // the same state.
        addressBarMenuItem.setModel(parent.preferencesWindow.addressBar.getModel());
        addressBar.setVisible(addressBarMenuItem.isSelected());
        filterBarMenuItem = new JCheckBoxMenuItem(MappedAction.noIcon(filterBarAction));

        explorerPopup.add(addressBarMenuItem);
        explorerPopup.add(filterBarMenuItem);

        for (JMenuItem labelTypeItem : createLabelTypeItems()) {
            labelTypeSubMenu.add(labelTypeItem);
        }
        explorerPopup.add(labelTypeSubMenu);
        hideExcludedMenuItem = new JCheckBoxMenuItem(hideExcludedAction);
        explorerPopup.add(hideExcludedMenuItem);
        explorerPopup.addSeparator();

        explorerPopup.add(explorerOrganizeMenu);
        orderingSubMenu = new JMenu();
        folderOrderingSubMenu = new JMenu();
        populateOrderingSubMenu(orderingSubMenu);
        populateFolderOrderingSubMenu(folderOrderingSubMenu);
        explorerPopup.add(orderingSubMenu);
        explorerPopup.add(folderOrderingSubMenu);
        explorerPopup.add(explorerViewsMenu);
        explorerPopup.addSeparator();
        viewsMenu.add(newRecentlyAddedViewAction);
        viewsMenu.add(newAlphabeticalViewAction);
        viewsMenu.add(newDateViewAction);
        viewsMenu.add(newPlaceViewAction);
        viewsMenu.add(newKeywordsViewAction);
        viewsMenu.add(newCustomFilterViewAction);
        explorerPopup.add(viewsMenu);
        explorerPopup.add(templatesMenu);
        explorerPopup.add(newFolderAction);
        explorerPopup.addSeparator();
        explorerPopup.add(refreshAction);
        explorerPopup.addSeparator();
        explorerPopup.add(propertiesAction);

        treeNodePopup.add(excludeNodeAction);
        treeNodePopup.add(includeNodeAction);
        treeNodePopup.add(deleteNodeAction);
        treeNodePopup.add(renameNodeAction);
        treeNodePopup.addSeparator();
        treeNodePopup.add(propertiesAction);

        // Texts are applied only after every action and menu above exists.
        Msg.maintainTranslated(this);
        setTexts();

        MouseAdapter mouseOnExplorerAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Mouse button 4 moves back in history and the event is consumed, except on Linux,
                // where the button is left alone.
                if (e.getButton() == 4 && !Platform.isLinux()) {
                    historyNavigator.backAction.actionPerformed(null);
                    e.consume();
                    return;
                }
                if (SwingUtilities.isLeftMouseButton(e) ||
                        SwingUtilities.isRightMouseButton(e)) {
                    startingPoint = e.getPoint();
                    // The band starts as an empty rectangle at the press point.
                    explorer.rubberband = new Rectangle(startingPoint);
                    // Without Ctrl/Cmd or Shift, a press on empty background clears the selection.
                    // With one of them held, the rubberband adds to the current selection.
                    if (!isPortableControlDown(e) &&
                            !e.isShiftDown()) {
                        explorer.selectionModel.deselectAll();
                    }
                    // The popup is checked on both press and release because platforms differ in
                    // which event is the popup trigger.
                    maybeShowPopup(e, explorerPopup);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) ||
                        SwingUtilities.isRightMouseButton(e)) {
                    // Releasing ends the rubberband and clears the marks on every object.
                    explorer.rubberband = null;
                    explorer.repaint();
                    // Every child of explorer is cast to MileNixObject here and in the drag
                    // handler. Adding any other kind of component to explorer would throw a
                    // ClassCastException.
                    Component[] comps = explorer.getComponents();
                    for (Component comp : comps) {
                        MileNixObject jao = (MileNixObject) comp;
                        jao.resetRubberbanded();
                    }
                    maybeShowPopup(e, explorerPopup);
                }
            }
        };
        explorer.addMouseListener(mouseOnExplorerAdapter);
        MouseMotionAdapter mouseMotionOnExplorerAdapter = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) ||
                        SwingUtilities.isRightMouseButton(e)) {
                    // The band can be null when a drag arrives after a release cleared it, so it
                    // is recreated at the current point.
                    if (explorer.rubberband == null) {
                        explorer.rubberband = new Rectangle(e.getPoint());
                    }
                    // startingPoint is only set by a left or right press on the explorer
                    // background.
                    points2rect(startingPoint, e.getPoint(), explorer.rubberband);
                    explorer.scrollRectToVisible(new Rectangle(e.getPoint()));
                    Component[] comps = explorer.getComponents();
                    Rectangle cr = new Rectangle();
                    for (Component comp : comps) {
                        MileNixObject jao = (MileNixObject) comp;
                        cr.x = jao.getX();
                        cr.y = jao.getY();
                        cr.width = jao.getWidth();
                        cr.height = jao.getHeight();
                        Rectangle intersection = explorer.rubberband.intersection(cr);
                        // An object counts as rubberbanded only when the band covers more than a
                        // quarter of both its width and its height. For a 120x160 tile the overlap
                        // must be wider than 30 and taller than 40 pixels, so brushing an edge
                        // does not catch it.
                        jao.setRubberbanded(intersection.width > cr.width / 4 &&
                                intersection.height > cr.height / 4);
                    }
                    explorer.repaint();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Moving over empty background hides the glass button and tells the object it was
                // attached to that focus is gone.
                glassButton.setVisible(false);
                MileNixObject jao = getMileNixObjectParent(glassButton);
                if (jao != null) {
                    jao.focusLost();
                }
            }
        };
        explorer.addMouseMotionListener(mouseMotionOnExplorerAdapter);

        mouseMotionOnComponentListener = new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) ||
                        SwingUtilities.isRightMouseButton(e)) {
                    // Set so that mouseReleased does not collapse the selection to one object
                    // after the user dragged a group.
                    draggingObjects = true;
                    MileNixObject jao = (MileNixObject) e.getComponent();
                    if (!jao.isSelected()) {
                        jao.setSelected(true);
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                MileNixObject jao = (MileNixObject)e.getComponent();
                // Hovering an object moves the shared glass button onto it.
                jao.attachGlassButton(glassButton);
            }

        };
        mouseOnComponentAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == 4 && !Platform.isLinux()) {
                    historyNavigator.backAction.actionPerformed(null);
                    e.consume();
                    return;
                }
                // Cleared on every press so that only a drag that follows this press counts as
                // dragging in mouseReleased.
                draggingObjects = false;
                explorer.handleSelection(e); // Select
                MileNixObject jao = (MileNixObject) e.getComponent();
                // The image is passed as a lambda, so the cache lookup and the filter run happen
                // only if peekPanel calls it.
                peekPanel.mousePressed(e, () ->
                        new FilterPipeline(jao.ao).processFilters(
                                (BufferedImage)imageCache.getImage(jao.ao)));
                maybeShowPopup(e, componentPopup);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // peekPanel sees the release first. If it consumed the event, the selection and
                // editing logic below is skipped.
                peekPanel.mouseReleased(e);
                if (e.isConsumed())
                    return;
                if (SwingUtilities.isLeftMouseButton(e) ||
                        SwingUtilities.isRightMouseButton(e)) {
                    MileNixObject jao = (MileNixObject) e.getComponent();
                    if (SwingUtilities.isLeftMouseButton(e) &&
                            !draggingObjects) {
                        if (isPortableControlDown(e)) {
                            jao.setSelected(!jao.isSelected());
                        } else if (!e.isShiftDown()) {
                            explorer.selectionModel.selectSingle(jao);
                        }
                    }
                    if (!maybeShowPopup(e, componentPopup) &&
                            !isPortableControlDown(e) && !e.isShiftDown()) {
                        Point p = e.getPoint();
                        // The label editor opens only when the click lands on it and the object
                        // was already selected before this press. The first click selects, and a
                        // later click edits. Alt starts a rename instead of a full edit.
                        if (jao.editor != null &&
                                jao.editor.getBounds().contains(p) &&
                                explorer.selectionModel.wasAlreadySelected) {
                            if (e.isAltDown()) {
                                jao.setRenaming();
                            } else {
                                jao.setEditing(true);
                            }
                        }
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                MileNixObject jao = (MileNixObject) e.getComponent();
                // A double click opens the object unless a modifier or the right button is
                // involved, or the click lands on the label editor.
                if (e.getClickCount() == 2 &&
                        !isPortableControlDown(e) && !e.isShiftDown() &&
                        !SwingUtilities.isRightMouseButton(e) &&
                        !jao.editor.getBounds().contains(e.getPoint())) {
                    open(jao, e.getModifiersEx());
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                MileNixObject jao = (MileNixObject) e.getComponent();
                Point p = e.getPoint();
                p.translate(jao.getX(), jao.getY());
                // The exit point is relative to jao while getBounds is in parent coordinates,
                // hence the translate. The glass button is removed only when the pointer has truly
                // left the object's bounds, not when it moves onto a child such as the glass
                // button itself.
                if (!jao.getBounds().contains(p)) {
                    glassButton.setVisible(false);
                    Container c = glassButton.getParent();
                    if (c != null) {   // should not be null but...
                        c.remove(glassButton);
                    }
                }
            }
        };

        mouseOnTreeAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The wait cursor is held for the whole press and released when the try block
                // exits.
                try (WaitCursor.WaitToken _wt = parent.waitCursor.getToken()) {
                    explorer.selectionModel.deselectAll();
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    // Any button other than the first selects the node under the pointer before a
                    // popup, so the popup acts on that node. A null path, when no node is there,
                    // clears the tree selection.
                    if (e.getButton() != MouseEvent.BUTTON1)
                        tree.getSelectionModel().setSelectionPath(path);
                    // The popup trigger is checked on press here and on release in mouseReleased,
                    // since platforms raise it on different events.
                    if (e.isPopupTrigger() &&
                            tree.getPathForLocation(e.getX(), e.getY()) != null) {
                        treeNodePopup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                TreePath tp = tree.getClosestPathForLocation(e.getX(), e.getY());
                if (tp != null) {
                    // A path of length 1 is the root. The root cannot be included, excluded or
                    // deleted.
                    boolean rootSelected = (tp.getPathCount() == 1);
                    includeNodeAction.setEnabled(!rootSelected);
                    excludeNodeAction.setEnabled(!rootSelected);
                    // Properties needs zero or one selected node, and edit mode needs exactly one.
                    propertiesAction.setEnabled(tree.getSelectionCount() < 2);
                    editModeAction.setEnabled(tree.getSelectionCount() == 1);
                    deleteNodeAction.setEnabled(!rootSelected);
                    // The view stays as it is only when the preview tab is showing and the root
                    // was chosen. Every other release switches to the explorer view.
                    if (!isPreviewTabShowing() || !rootSelected) {
                        setExplorerView();
                    }
                    if (e.isPopupTrigger() &&
                            tree.getPathForLocation(e.getX(), e.getY()) != null) {
                        treeNodePopup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on empty tree space, where no node lies, opens the settings.
                if (e.getClickCount() == 2 &&
                        tree.getPathForLocation(e.getX(), e.getY()) == null) {
                    parent.actions.settingsAction.actionPerformed(null);
                }
            }
        };

        componentFocusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                MileNixObject jao = (MileNixObject) e.getSource();
                // Returning when jao already has focus keeps setFocusedObject and the synthetic
                // press below from triggering this listener again.
                if (jao == explorer.selectionModel.getFocusedObject()) {
                    // Don't want a loop :-)
                    return;
                }
                explorer.scrollRectToVisible(jao.getBounds());
                explorer.selectionModel.setFocusedObject(jao);
                // A selected object needs no more work here, because selection changes already run
                // through the selection listener.
                if (jao.isSelected()) {
                    // Select handled by selectionListener otherwise
                    return;
                }
                MileNixObject selected = explorer.selectionModel.getSingleSelected();
                if (selected != jao) {
                    // Get rid of selected state for all objects but this one
                    MouseEvent me = new MouseEvent(jao, -1,
                            0L, 0, 0, 0, 1, false);
                    mouseOnComponentAdapter.mousePressed(me);
                    // tabCycling is consumed once. Focus that arrives by tabbing opens the label
                    // editor a single time, and the flag is cleared at once.
                    if (MileNixObject.tabCycling) {
                        jao.setEditing(true);
                        MileNixObject.tabCycling = false;
                    }
                }
            }

            @Override
            public void focusLost(FocusEvent e) {
                MileNixObject jao = (MileNixObject) e.getSource();
            }
        };

        // Nodes with an empty name are rendered as an empty label
        DefaultTreeCellRenderer folderRenderer = new DefaultTreeCellRenderer() {
            private javax.swing.Icon albumIcon = Icons.small("book");
            javax.swing.Icon loadingIcon = Icons.small("elipsis");

            {
                setBackgroundNonSelectionColor(MileNixColor.albumHighlight);
            }

            public Component getTreeCellRendererComponent(JTree tree,
                                                          Object value,
                                                          boolean selected,
                                                          boolean expanded,
                                                          boolean leaf,
                                                          int row,
                                                          boolean hasFocus) {
                // leaf is passed as false so every node gets a folder icon, even a folder with no
                // subfolders.
                JComponent renderer = (JComponent)super.
                        getTreeCellRendererComponent(tree, value, selected,
                                expanded, false, row, hasFocus);
                if (value instanceof FolderTreeNode) {
                    FolderTreeNode node = (FolderTreeNode)value;
                    AlbumObject ao = node.getAlbumObject();
                    if (ao.getName().length() == 0)
                        return new JLabel();
                    if (node.isRoot()) {
                        setIcon(albumIcon);
                    }
                    // A node is grayed out if it or any ancestor is excluded. The walk ends at the
                    // root, whose parent is null.
                    do {
                        if (!ao.isIncluded()) {
                            renderer.setForeground(MileNixColor.textInactiveText);
                            break;
                        }
                        ao = ao.getParent();
                    } while (ao != null);
                }
                return renderer;
            }

        };

        tree.setCellRenderer(folderRenderer);
        // The root node can be renamed as well.
        AutoSelectingTreeCellEditor editor = new AutoSelectingTreeCellEditor(tree, folderRenderer);
        editor.rootEditable = true;
        tree.setCellEditor(editor);
        tree.addTreeSelectionListener(e -> {
            FolderTreeNode node = (FolderTreeNode)e.getPath().getLastPathComponent();
            AlbumObject ao = node.getAlbumObject();
            // Nothing is reloaded when the selection lands on the folder already shown.
            if (ao != currentFolder) {
                try (WaitCursor.WaitToken _wt = parent.waitCursor.getToken()) {
                    viewFolder(ao);
                }
            }
        });
        tree.addMouseListener(mouseOnTreeAdapter);

        // The cache holds 10 images sized to the editor's image area. It is replaced on every
        // resize so cached images match the new size, and the old entries are dropped with it.
        imageCache = new ImageCache(10, new Dimension(640, 480));
        this.editor.imageComp.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                imageCache = new ImageCache(10, e.getComponent().getSize());
            }
        });

        explorer.selectionModel.addSelectionListener(model -> {
            int selCount = model.getSelectionCount();
            boolean selected = selCount > 0;
            cutAction.setEnabled(selected);
            copyAction.setEnabled(selected);
            includeSelectedAction.setEnabled(selected);
            excludeSelectedAction.setEnabled(selected);
            deleteAction.setEnabled(selected);
            MileNixObject jao = model.getSingleSelected();
            if (jao != null) {
                updateRotateActions(jao.ao);
                useAsFolderThumbnailAction.setEnabled(
                        jao.ao.hasDisplayableImage()
                                || jao.ao.isFolder());
                imageFiltersMenu.setEnabled(!jao.ao.isFolder()
                        && jao.ao.hasDisplayableImage());
                saveCopyAsAction.setEnabled(!jao.ao.isFolder() &&
                        jao.ao.isDisplayableImage());
                copyFiltersAction.setEnabled(!jao.ao.isFolder() &&
                        jao.ao.hasDisplayableImage());
           } else {
                // With several objects selected, the filter menu and the rotate and flip actions
                // are enabled without any per-object checks. The single-object entries are
                // switched off.
                imageFiltersMenu.setEnabled(selected);
                rotateLeftAction.setEnabled(selected);
                rotateRightAction.setEnabled(selected);
                flipAction.setEnabled(selected);
                useAsFolderThumbnailAction.setEnabled(false);
                saveCopyAsAction.setEnabled(false);
                copyFiltersAction.setEnabled(false);
            }
            // Audio clips can be attached or recorded only for image, video, web page and "other"
            // objects, and only when exactly one object is selected.
            EnumSet<Category> allowedCategories = EnumSet.of(Category.image, Category.video, Category.webPage,
                    Category.other);
            attachAudioClipAction.setEnabled(selCount == 1 && allowedCategories.contains(jao.ao.getCategory()));
            recordAudioClipAction.setEnabled(selCount == 1 && allowedCategories.contains(jao.ao.getCategory()));
            playAudioClipAction.setEnabled(
                    selCount == 1 && jao.ao.getAttachments().isPresent(Attachments.Type.AUDIO));
            deleteAudioClipAction.setEnabled(selCount > 0);
            deleteAttachedImageAction.setEnabled(selCount > 0);
            editModeAction.setEnabled(model.getSelectionCount() == 1);
            // Properties works with zero or one selected object, and edit mode needs exactly one.
            propertiesAction.setEnabled(model.getSelectionCount() <= 1);
            updateStatusBar(model);
        });

        // Switch Video support
        Config.getConfig().addPropertyChangeListener("videoSupported", evt -> {
            // The view is redrawn only when a folder is showing.
            if (currentFolder != null)
                // We will refresh the explorer if it is in use.
                redraw();
        });
        // Switch label type
        Config.getConfig().addPropertyChangeListener("labelType", evt -> {
            parent.preferencesWindow.savePreferences();
            if (currentFolder != null) {
                // Do not redraw, just relayout, the labels have been created beforehand.
                explorer.objects().forEach(jao -> jao.setupViewMode());
                validate();
                explorer.repaint();
            }
        });
        // Set notification dialog
        notificationsPopup = new JNotificationsPopup(parent.getNotificationManager());
        // Only the details label type depends on these settings, and only while a project is
        // loaded.
        PropertyChangeListener updateListView = pce -> {
            // If list view, then redraw!
            if (explorer.getLabelType() == Config.LabelType.details &&
                    isProjectLoaded()) {
                viewFolder(currentFolder);
            }
        };
        parent.preferencesWindow.addPropertyChangeListener("listViewFields", updateListView);
        Config.getConfig().addPropertyChangeListener("language", updateListView);
        // The date pattern affects every label type, so the folder is always redrawn.
        Config.getConfig().addPropertyChangeListener("datePattern", pce -> {
            viewFolder(currentFolder);
        });

        // Thumbnail quality changed, repaint the thumbnails
        Config.getConfig().addPropertyChangeListener("thumbnailQuality", pce -> {
            explorer.repaint();
        });
        // Refresh web pages needing a default image
        parent.addPropertyChangeListener("skinLoaded", pce -> {
           // Once a skin loads, web pages are refreshed so they can pick up a default image.
           explorer.objects().forEach(jao -> { if (jao.ao.getCategory() == Category.webPage) jao.refresh();  });
        });

        // The long-click tip appears once, 60 seconds from now, unless another notification is
        // showing.
        MileNixUtilities.schedule(() -> {
            if (!TipOfTheDay.isShowingNotification()) {
                TipOfTheDay.showInBackground(Msg.get("tip.longClick"));
            }
        }, 60, TimeUnit.SECONDS);

        // The rotate shortcuts are taken from each action's own accelerator.
        explorer.registerKeyboardAction(rotateLeftAction,
                (KeyStroke) rotateLeftAction.getValue(Action.ACCELERATOR_KEY),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        explorer.registerKeyboardAction(rotateRightAction,
                (KeyStroke) rotateRightAction.getValue(Action.ACCELERATOR_KEY),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    } // init

}
