package se.dradedex.explorer;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoableEdit;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.undo.EditGroup;
import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableNamedEdit;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.PathChooser;
import se.dradedex.component.WordList;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.ImageEditor;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.WebLocation;
import se.dradedex.milenix.videoplayer.VideoPlayer;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;

@SuppressWarnings("serial")
public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

    /** The main window for this Explorer */
    public final MileNixFrame parent;
    /** The current root folder of this Explorer */
    AlbumObject rootFolder;
    /** The current folder of this Explorer */
    AlbumObject currentFolder;
    /** Children of the current folder */
    private List<AlbumObject> children;
    ImageCache imageCache;
    /** The pending delayed redraw, if any */
    private ScheduledFuture delayedRedraw;

    private HistoryNavigator historyNavigator;

    @Text("edit.update")
    @ActionCommand("browserRefresh")
    @Shortcut("F5")
    public Action refreshAction;

    @Text("ui.explore")
    @Icon("16x16/view-explore.svg")
    public Action explorerAction;

    @Icon("16x16/view-edit.svg")
    public Action editModeAction;

    @Text("ui.edit")
    @Icon("16x16/view-edit.svg")
    public Action propertiesAction;

    /** The explorer scroll pane */
    private final JScrollPane explorerScrollPane;
    /** The explorer tree */
    final JTree tree;
    /** The parent MileNixManager */
    public final MileNixManager albumManager;
    public JCardPanel viewPanel;
    public JPanel explorerCard;
    public BrowserPanel browserPanel;
    /** A list of all Keywords known */
    public final WordList knownKeywords;
    JFilterBar filterBar;
    private final JWelcomePanel welcomePanel;
    public JExplorerPanel explorer;
    public JEditPanel editor;

    public JCheckBoxMenuItem hideExcludedMenuItem;

    private PropertyChangeListener rootNameChangeListener;

    private void adjustOrientation(boolean right) {
        // Cached images are dropped before the orientation changes. In edit mode they are dropped
        // again just before the editor redraws.
        imageCache.clear();
        // All rotations in the block belong to one named edit group, which try-with-resources
        // closes even when an IOException escapes.
        try (EditGroup _v = new EditGroup(Msg.get("edit.rotate"))) {
            if (isExplorerMode()) {
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    if (right)
                        jao.ao.rotateRight();
                    else
                        jao.ao.rotateLeft();
                }
            } else {
                if (right)
                    editor.ao.rotateRight();
                else
                    editor.ao.rotateLeft();

                imageCache.clear();
                editor.updateImage(false);
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }

    private void flip() {
        imageCache.clear();

        try (EditGroup _v = new EditGroup(Msg.get("edit.rotate"))) {
            if (isExplorerMode()) {
                for (MileNixObject jao : getSelectMileNixObjects()) {
                    jao.ao.setOrientation(jao.ao.getOrientation().flipped());
                }
            } else {
                editor.ao.setOrientation(editor.ao.getOrientation().flipped());
                imageCache.clear();
                editor.updateImage(false);
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }

    /**
     * For each link whose file is missing, a file with the same target name is looked for directly
     * in newParent. Subfolders are searched against the same newParent, not a matching
     * subdirectory. Links with no match stay broken. The children list is written back to the
     * folder after the loop.
     */
    private void repairAllBrokenLinks(AlbumObject folder, File newParent) throws IOException {
        List<AlbumObject> children = folder.getChildren();
        for (AlbumObject ao : children) {
            if (ao.isLink() && !ao.getFile().exists()) {
                LinkFile link = (LinkFile)ao.getFile();
                File newTarget = new File(newParent, link.getTargetName());
                if (newTarget.exists())
                    ao.repairLink(newTarget);
            }
            if (ao.isFolder())
                repairAllBrokenLinks(ao, newParent);
        }
        folder.setChildren(children);
    }

    /**
     * Open a double click object
     * @param jao the object to open
     * @param modifiersMask the key modifiers, eg SHIFT_DOWN_MASK | ALT_DOWN_MASK
     */
    void open(MileNixObject jao, int modifiersMask) {
        if (jao == null) return;
        // Only a LinkFile whose target is gone reaches the repair dialog. Dynamic links cannot be
        // repaired and only produce an error message.
        if (!LinkFile.exists(jao.ao.getFile(), jao.ao.getEngine()) && (jao.ao.getFile() instanceof LinkFile)) {

            if (((LinkFile)jao.ao.getFile()).isDynamic()) {
                JOptionPane.showMessageDialog(parent, Msg.get("ui.repairDynamicLinkError"), Msg.get("edit.repairLink"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            LinkFile link = (LinkFile)jao.ao.getFile();
            File closestFile = link.getTarget();
            // Walk up to the nearest existing ancestor so the chooser opens close to the lost
            // target. For example, with target /a/b/c.jpg and only /a present, this yields /a. The
            // loop stops at the topmost parent even if that does not exist either.
            while (!closestFile.exists() && closestFile.getParentFile() != null) {
                closestFile = closestFile.getParentFile();
            }

            File target = link.getTarget();

            // A target name containing a dot is treated as a file, and any other name as a
            // directory.
            PathChooser chooser = target.getName().indexOf('.') != -1 ? ChooserFactory.createFileChooser(parent) : ChooserFactory.createDirectoryChooser(parent);

            chooser.setCurrentDirectory(closestFile);
            chooser.setSelectedFile(new File(closestFile, target.getName()));
            chooser.setDialogTitle(Msg.get("edit.locateTargetFile",link.getTargetName()));
            int returnVal = chooser.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    File targetFile = chooser.getSelectedFile();


                    // If a directory was picked that holds a file with the link's target name,
                    // that file is used. If the pick does not exist, the target name is tried in
                    // the chooser's current directory.
                    if (targetFile.exists()) {
                        if (targetFile.isDirectory()) {
                            File f = new File(targetFile, link.getTargetName());
                            if (f.exists())
                                targetFile = f;
                        }
                    } else {
                        File f = new File(chooser.getCurrentDirectory(), link.getTargetName());
                        if (f.exists())
                            targetFile = f;
                    }


                    // After one successful repair, every other broken link in the current folder
                    // and its subfolders is retried against the same parent directory.
                    if (jao.ao.repairLink(targetFile)) {
                        repairAllBrokenLinks(currentFolder, targetFile.getParentFile());
                    }
                } catch (IOException ex) {
                    Debug.showErrorDialog(this, ex);
                }
                // The refresh runs whenever the dialog was approved, even if the repair failed.
                refreshAction.actionPerformed(null);
            }
        } else if (jao.ao.getCategory() == Category.folder) {
            if (jao.ao.isInternalLink()) {
                selectNode(((LinkAlbumObject)jao.ao).getTarget());
            } else {
                selectNode(jao.ao);
            }
        } else if (jao.ao.isDisplayableImage() || hasCustomUI(jao.ao) || jao.ao.getCategory() == Category.view) {
            Action editAction = ImageEditor.getInstance().getEditAction();
            // Shift or Alt opens the object in the external image editor, but only if one is
            // configured.
            if ((modifiersMask & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_DOWN_MASK)) != 0 && editAction != null) {
                editAction.actionPerformed(null);
            } else {
                if (jao.ao instanceof ViewAlbumObject) {
                    ((ViewAlbumObject) jao.ao).exploreView(this);
                } else {
                    setEditView(jao.ao);
                }
            }
        } else {
            try {
                if (jao.ao.getCategory() == Category.webPage) {
                    TextEditor.openDocument(LinkFile.getResolvedTarget(jao.ao));
                } else {
                    // Default open
                    try {
                        // If it is a video load the MediaPlayer
                        if (jao.ao.getCategory() == Category.video && (modifiersMask & KeyEvent.ALT_DOWN_MASK) == 0) {
                            new VideoPlayer(jao.ao);
                            return;
                        } else if (jao.ao.getCategory() == Category.webLocation) {
                            WebLocation wl = new WebLocation(jao.ao.getFile());
                            Desktop.getDesktop().browse(wl.getURI());
                            return;
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                    Desktop.getDesktop().open(jao.ao.getFile());
                }
            } catch (IOException ex) {
                Debug.showErrorDialog(this, ex);
            }
        }
    }


    /**
     * Only web pages are inspected. The page counts as having a custom UI only if the returned
     * element is named exactly "ja:ui". Read or parse errors count as no custom UI.
     */
    private boolean hasCustomUI(AlbumObject ao) {
        if (ao.getCategory() == Category.webPage) {
            try {
                String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
                Element elem = Elements.getElementByName("ja:ui", doc, false);
                if (elem != null && "ja:ui".equals(elem.getName())) {
                    return true;
                }
            } catch (IOException | ElementException e) {
            }
        }
        return false;
    }

    /**
     * Force a full refresh from the tree node.
     */
    public void refreshCurrentNode() {
        FolderTreeNode node = (FolderTreeNode)tree.getLastSelectedPathComponent();
        // With no selection, the current folder is selected first so there is a node to refresh.
        if (node == null) {
            // No selection: select the current folder as fallback
            this.selectNode(currentFolder);
            node = (FolderTreeNode)tree.getLastSelectedPathComponent();
        }

        this.refreshFrom(node);
        TreePath selTP = new TreePath(node.getPath());
        tree.setSelectionPath(selTP);
    }

    /**
     * Update the tree from this node
     * @param node a node
     */
    void refreshFrom(FolderTreeNode node) {
        // Expanded paths are captured from the root before reload(), because reloading a node
        // collapses its descendants. They are then expanded again, so folders open elsewhere in
        // the tree stay open too.
        Enumeration<TreePath> expandedPaths = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
        node.invalidate();

        ((DefaultTreeModel)tree.getModel()).reload(node);

        // Expand the tree path
        while (expandedPaths != null && expandedPaths.hasMoreElements()) {
            TreePath tp = expandedPaths.nextElement();
            tree.expandPath(tp);
        }
    }

    /**
     * Sync the List model with the viewpanel
     */
    public void syncModel() {
        syncModel(null);
    }

    /**
     * Sync the List model with the view panel, supply optional undo information
     * @param namedOperation the text to show on undo/redo
     */
    private void syncModel(String namedOperation) {
        // Child order is taken from the component order of the explorer panel. Every component
        // there must be a MileNixObject.
        final List<AlbumObject> children = new ArrayList<AlbumObject>();
        Component[] comps = explorer.getComponents();
        for (Component element : comps) {
            MileNixObject jao = (MileNixObject)element;
            children.add(jao.ao);
        }
        try {
            if (currentFolder != null) {
                // The edit is built before setChildren below, so its oldState field initializer
                // captures the children as they were before this sync. It is registered only after
                // setChildren succeeds; on IOException no undo entry is made and the error is only
                // printed.
                UndoableEdit structureEdit = null;
                if (namedOperation != null)
                    structureEdit = new UndoableNamedEdit(namedOperation) {
                    List<AlbumObject> oldState = currentFolder.getChildren();
                    List<AlbumObject> newState = children;
                    public void doUndo() throws Exception {
                        currentFolder.setChildren(oldState);
                        currentFolder.fireModelChanged();
                    }
                    public void doRedo() throws Exception {
                        currentFolder.setChildren(newState);
                        currentFolder.fireModelChanged();
                    }
                };
                currentFolder.setChildren(children);
                if (structureEdit != null)
                    UndoHandler.getInstance().undoableEditHappened(this, structureEdit);
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Get the TreePath for'folder'
     * @param folder the folder to find path for
     * @return the tree path elements
     */
    private TreePath getTreePathFor(AlbumObject folder) {
        // Walk up the tree to the root
        LinkedList<AlbumObject> ancestors = new LinkedList<AlbumObject>();
        // Ancestors are collected up to, but excluding, the model root. For root/A/B the list is
        // [A, B]. Children are matched by identity. If an ancestor is not found, the path stops at
        // the deepest match found so far.
        AlbumObject ao = folder;
        while (ao.getParent() != null) {
            ancestors.addFirst(ao);
            ao = ao.getParent();
        }

        // Walk down the tree to the node
        TreePath tp = new TreePath(tree.getModel().getRoot());
        for (AlbumObject ao2 : ancestors) {
            FolderTreeNode node = (FolderTreeNode)tp.getLastPathComponent();
            @SuppressWarnings("unchecked")
            Enumeration<TreeNode> tne = node.children();
            while (tne.hasMoreElements()) {
                FolderTreeNode child = (FolderTreeNode)tne.nextElement();
                if (child.getAlbumObject() == ao2) {
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }
        }
        return tp;
    }

    /**
     * Select the node of this folder, and expand it.
     * @param folder to find and select
     */
    public void selectNode(AlbumObject folder) {
        TreePath path = getTreePathFor(folder);
        tree.setSelectionPath(path);
        tree.expandPath(path);
    }

    /**
     * Navigate to a folder or an image, path is the relative path from the root.
     * @param path the path to go to
     */
    public void gotoPath(String path) {
        // Walk down to the parent folder
        TreePath tp = new TreePath(tree.getModel().getRoot());
        // The last segment names the item to select and the earlier ones name folders. For
        // "Trips/Summer/beach.jpg", the walk goes through Trips and Summer, and beach.jpg is then
        // looked up in the current folder. A folder name with no matching child is skipped, and
        // the next name is searched under the same node.
        String[] allPathParts = path.split("/"); //$NON-NLS-1$
        String[] pathParts = Arrays.copyOf(allPathParts, allPathParts.length - 1);
        for (String name : pathParts) {
            FolderTreeNode node = (FolderTreeNode)tp.getLastPathComponent();
            @SuppressWarnings("unchecked")
            Enumeration<TreeNode> tne = node.children();
            while (tne.hasMoreElements()) {
                FolderTreeNode child = (FolderTreeNode)tne.nextElement();
                if (child.getAlbumObject().getName().equals(name)) {
                    tp = tp.pathByAddingChild(child);
                    break;
                }
            }
        }

        tree.setSelectionPath(tp);
        tree.expandPath(tp);

        // Select the image
        AlbumObject selected = getCurrentFolder().getChild(allPathParts[allPathParts.length - 1]);

        if (selected != null) {
            MileNixObject jao = explorer.getMileNixObject(selected);
            if (jao != null) {
                explorer.scrollRectToVisible(jao.getBounds());
                explorer.selectionModel.selectSingle(jao);
                // Focus is requested after pending events have run, once the selection has been
                // applied.
                SwingUtilities.invokeLater(() -> jao.requestFocusInWindow());
            }
        }
    }

    /**
     * @return the root folder
     */
    public AlbumObject getRootFolder() {
        return rootFolder;
    }

    /**
     * @return the current folder
     */
    public AlbumObject getCurrentFolder() {
        return currentFolder;
    }

    /**
     * Remember the last explored location so that we can return and select it again when loading a project
     */
    public void rememberLastLocation() {
        Preferences node = Preferences.userNodeForPackage(MileNixExplorer.class).node("lastLocation"); //$NON-NLS-1$
        // Preferences keys are limited to 80 characters, so the root name is cut to 70. Projects
        // whose root names share their first 70 characters share one stored location.
        String key = StringUtil.limit(rootFolder.getName(), 70);
        if (Config.getConfig().isRememberLastSelectedItem()) {
            MileNixObject focused = explorer.selectionModel.getFocusedObject();
            if (focused != null) {
                node.put(key, focused.ao.getPathFromRoot());
            } else {
                // With nothing focused, the root folder itself is not stored, so any entry saved
                // earlier is kept.
                if (currentFolder.getParent() != null)
                    node.put(key, currentFolder.getPathFromRoot());
            }
        } else {
            // Turning the option off removes the stored entry for this project.
            node.remove(key);
        }
    }

    private void gotoLastLocation() {
        if (Config.getConfig().isRememberLastSelectedItem()) {
            Preferences node = Preferences.userNodeForPackage(MileNixExplorer.class).node("lastLocation"); //$NON-NLS-1$
            String path = node.get(StringUtil.limit(rootFolder.getName(), 70), null);
            if (path != null) {
                gotoPath(path);
            }
        }
    }

    /**
     * Change the root of the Explorer tree
     * @param root the new root for this Explorer
     */
    public void setRootFolder(AlbumObject root) {
        // The old root's listener is removed and its location saved while rootFolder still points
        // at it, because rememberLastLocation reads rootFolder.
        if (rootFolder != null) {
            rootFolder.removePropertyChangeListener(rootNameChangeListener);
            rememberLastLocation();
        }
        if (!isPreviewTabShowing())
            setExplorerView();

        root.addPropertyChangeListener("name", rootNameChangeListener);

        parent.settingsWindow.setAlbumObject(root);
        rootFolder = root;
        knownKeywords.clear();

        AlbumObjectProperties props = root.getProperties();
        // lastOpenedDate is only stamped on albums that already carry lastFetchedDate.
        if (props.containsKey("lastFetchedDate")) {
            props.put("lastOpenedDate", new Date().getTime());
            props.save();
        }


        albumManager.setCurrentProject(new AlbumProject(parent.projectChooser.getSelectedFile(), rootFolder));

        explorer.removeAll();
        DefaultMutableTreeNode rootNode = new FolderTreeNode(root);
        TreeModel treeModel = new DefaultTreeModel(rootNode);
        tree.setModel(treeModel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setEditable(true);
        tree.setInvokesStopCellEditing(true);

        treeModel.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                // The renamed node is taken from the tree selection, not from the event, so the
                // edited node is expected to be the selected one. The trimmed name is written back
                // to the node even when setName refuses it. Renaming the root also renames the
                // image directory.
                FolderTreeNode node = (FolderTreeNode)tree.getLastSelectedPathComponent();
                if (node != null) {
                    String newName = node.getUserObject().toString().trim();
                    node.setUserObject(newName);
                    AlbumObject ao = node.getAlbumObject();
                    if (ao.setName(newName)) {
                        refreshCurrentNode();
                        viewFolder(currentFolder);

                        if (node.isRoot()) {
                            try {
                                parent.renameImageDirectory(newName);
                            } catch (IOException ex) {
                                Debug.showErrorDialog(parent,ex);
                            }
                        }
                    }
                }
            }

            public void treeNodesInserted(TreeModelEvent e) {
            }
            public void treeNodesRemoved(TreeModelEvent e) {
            }
            public void treeStructureChanged(TreeModelEvent e) {
            }
        });

        // Deferred so the last location is restored after the new tree model has been set up and
        // pending events have run.
        SwingUtilities.invokeLater(() -> gotoLastLocation());
    }

    /**
     * Explorer mode is decided by a visible component named "explorerPanel", not by the selected
     * card.
     */
    private boolean isExplorerMode() {
        for (@SuppressWarnings("all") Component panel : viewPanel.getComponents()) {
            if (panel.isVisible() && "explorerPanel".equals(panel.getName())) {
                return true;
            }
        }
        return false;
    }

    boolean isEditMode() {
        return viewPanel.getSelectedCard() == editor;
    }

    public boolean isPreviewMode() {
        return viewPanel.getSelectedCard() == browserPanel;
    }

    public boolean isProjectLoaded() {
        return rootFolder != null && rootFolder.getFile().toString().length() > 0;
    }

    /**
     * Change to explorer view.
     */
    public void setExplorerView() {
        if (!isProjectLoaded()) {
            viewPanel.setSelectedCard(welcomePanel);
            return;
        }

        if (isExplorerMode()) {
            return;
        }

        viewPanel.setSelectedCard(explorerCard);
        JToggleButton tb = (JToggleButton)explorerAction.getValue("toggleButton");//$NON-NLS-1$
        if (tb != null)
            tb.setSelected(true);

        editor.cleanFilterListeners();

        // The edited object is taken before the editor is cleared, so the same item can be
        // reselected and scrolled into view in the explorer.
        AlbumObject lastEdited = editor.getAO();
        editor.setAO(null);

        updateStatusBar();
        MileNixObject jao = explorer.getMileNixObject(lastEdited);
        if (jao != null) {
            explorer.selectionModel.selectSingle(jao);
            explorer.scrollRectToVisible(jao.getBounds());
            jao.requestFocusInWindow();
        }
        parent.setTitle();
    }

    /**
     * Change to properties edit view.
     * @param ao the album object to edit
     */
    void setEditView(AlbumObject ao) {
        Tracer.getInstance().trace("open edit view");
        viewPanel.validate();
        viewPanel.setSelectedCard(editor);
        JToggleButton tb = (JToggleButton)editModeAction.getValue("toggleButton");//$NON-NLS-1$
        if (tb != null)
            tb.setSelected(true);
        // The object is handed to the editor only after the card switch has been processed.
        SwingUtilities.invokeLater(() -> {
            editor.setAO(ao);
            editor.setFiltersViewMode();
            parent.setTitle();
            propertiesAction.setEnabled(false);
            editor.requestFocusInWindow();
            TipOfTheDay.interruptPendingNotification();
        });
    }

    public void selectRootFolderInTreeView() {
        selectNode(rootFolder);
    }


    void applyFilter(MileNixObject jao) {
        final boolean hideExcluded = hideExcludedMenuItem.isSelected();
        // Visible only if it passes both tests: excluded objects are hidden only while the menu
        // item is checked, and the filter bar only filters while it is visible.
        jao.setVisible((!hideExcluded || jao.ao.isIncluded()) && (!filterBar.isVisible() || filterBar.test(jao.ao)));
    }

    /**
     * Update the filtered view
     */
    void applyFilters() {
        for (Component c : explorer.getComponents()) {
            applyFilter((MileNixObject)c);
        }
    }

    /**
     * Schedule a delayed reload of model
     */
    public void redraw() {
        // Debounce: each call cancels the pending redraw and schedules a new one 200 ms later.
        // Three calls within 100 ms give a single redraw 200 ms after the last call. cancel(false)
        // lets a redraw that has already started run to completion.
        if (delayedRedraw != null)
            delayedRedraw.cancel(false);

        delayedRedraw = MileNixUtilities.schedule(this::redrawNow, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Reload model from FS and redraw.
     */
    public void redrawNow() {
        MileNix.logger.fine("Redrawing"); //$NON-NLS-1$
        // Swing tree and view changes are routed through runOnAWT because this method also runs
        // from the scheduled redraw.
        MileNixUtilities.runOnAWT(() -> {
            refreshFrom((FolderTreeNode)tree.getModel().getRoot());
            selectNode(currentFolder);
            viewFolder(currentFolder);
        });
    }

    /**
     * Repaint with the current folder
     */
    public void refreshView() {
        // viewFolder rebuilds the view, so the scroll position is saved and restored around it.
        Point pos = explorerScrollPane.getViewport().getViewPosition();
        viewFolder(currentFolder);
        explorerScrollPane.getViewport().setViewPosition(pos);
    }

    /**
     * Shows the contents of 'folder' in the component. Changes the
     * currentFolder for the Explorer.
     * @param folder the AlbumObject to view
     */
    public void viewFolder(AlbumObject folder) {
        doViewFolder(folder);
        historyNavigator.track(folder);
    }
}
