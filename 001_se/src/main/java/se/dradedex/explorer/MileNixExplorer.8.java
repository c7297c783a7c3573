package se.dradedex.explorer;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.undo.UndoHandler;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.SmartAction;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WaitCursor;
import se.dradedex.io.CachedFile;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

    static final KeyStroke space = KeyStroke.getKeyStroke(32, 0);

    public final MileNixFrame parent;
    
    AlbumObject currentFolder; // the folder currently being viewed
    private List<AlbumObject> children;

    MouseAdapter mouseOnComponentAdapter;
    private FocusListener componentFocusListener;
    private MouseMotionListener mouseMotionOnComponentListener;
    Consumer<JMenu> contextMenuListener;

    private final PropertyChangeListener orderingListener;
    private final PropertyChangeListener modelChangedListener;
    private final ActionListener templateListener;

    @Text("ui.up")
    @Icon("16x16/folder-up.svg")
    public Action parentFolderAction;
    @Icon("16x16/filter.svg")
    @Text("edit.filterBar")
    public Action filterBarAction;
    private Action renameAction;
    private JMenuItem showTargetMenuItem;
    @Text("ui.explore")
    @Icon("16x16/view-explore.svg")
    public Action explorerAction;
    public Action previewAction;
    public Action reviewModeAction;
    @Text("ui.edit")
    @Icon("16x16/view-edit.svg")
    public Action propertiesAction;

    @Text("edit.folderThumbnail")
    @Icon("16x16/folderthumb.svg")
    private ToggleAction useAsFolderThumbnailAction;
    @Text("edit.emptyPage")
    public Action newEmptyPageAction;
    @Text("edit.webLocation")
    @Icon("16x16/view-earth.svg")
    public Action newWebLocationAction;

    @Icon("18x18/new-folder_18.svg")
    public Action newFolderAction;

    public ToggleAction includeOriginalAction;

    @Text("edit.useOriginal")
    @ToolTipText("edit.useOriginalToolTip")
    public ToggleAction useOriginalAction;
    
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

    @Text("edit.copy")
    @Shortcut(override = true)
    Action copyRAWSettingsAction;
    @Text("ui.rawSettings")
    private JMenu rawSettingsMenu;
    @Text("edit.rating")
    private JMenu ratingSubMenu;
    @Text("edit.flag")
    private JMenu flagSubMenu;

    private final JScrollPane explorerScrollPane;

    public JCardPanel viewPanel;

    private JTabButtonBar viewModeBar;

    private final JToggleButton previewButton;

    public JPanel explorerCard;

    private JPreviewWindow previewWindow;

    public BrowserPanel browserPanel;

    public final JCleanToolBar toolBar;

    public JFolderPropertyPanel folderPropertyPanel;

    JAddressBar addressBar;

    private final JWelcomePanel welcomePanel;

    public JExplorerPanel explorer;

    final JPeekPanel peekPanel;

    JPopupMenu explorerPopup;

    JPopupMenu componentPopup;

    JPopupMenu brokenLinkPopup;

    JMenu templatesMenu;

    @Text("ui.effectsPanel")
    private JEffectsMenu effectsMenu;

    @Text("edit.orderSelectedBy")
    private JMenu orderSelectedByMenu;

    public final JMenu skinContextMenu;

    @Text("edit.exclude")
    @ToolTipText("edit.excludeToolTip")
    @Icon("16x16/exclude.svg")
    public Action excludeSelectedAction;

    @Text("edit.wrapInFolder")
    public SmartAction wrapInFolderAction;
    @Text(value="edit.flatten", postfix="...")
    public SmartAction flattenAction;
    @Text(value="edit.groupAlpha", postfix="...")
    public SmartAction groupAlphabeticallyAction;
    @Text(value="edit.groupByDate", postfix="...")
    public SmartAction groupByDateAction;
    @Text(value="edit.groupByPlace", postfix="...")
    public SmartAction groupByPlaceAction;
    @Text(value="edit.groupByCreator", postfix="...")
    public SmartAction groupByCreatorAction;
   
    JMenuButton addButton;

    @ToolTipText("ui.newView")
    @Icon("18x18/new-view_18.svg")
    JMenuButton newViewButton;

    @ToolTipText("edit.newPage")
    @Icon("18x18/new-page_18.svg")
    JMenuButton newPageButton;

    private PropertyChangeListener representingAlbumObjectListener;
    
    /**
     * Shows the given folder in the explorer. The folder must not be null because listeners are
     * attached to it before any check. The wait cursor token is released by try-with-resources on
     * every return path, including the early returns.
     */
    public void doViewFolder(final AlbumObject folder) {
        try (WaitCursor.WaitToken _wt = parent.waitCursor.getToken()) {

            explorer.closestObject = null;
            
            Stopwatch sw = new Stopwatch("View folder");
            sw.start();

            boolean projectLoaded = isProjectLoaded();
            templatesMenu.setEnabled(projectLoaded);
            newViewButton.setEnabled(projectLoaded);
            newPageButton.setEnabled(projectLoaded);
            newEmptyPageAction.setEnabled(projectLoaded);
            newWebLocationAction.setEnabled(projectLoaded);
            newFolderAction.setEnabled(projectLoaded);
            explorerAction.setEnabled(projectLoaded);
            propertiesAction.setEnabled(projectLoaded);
            previewAction.setEnabled(projectLoaded);
            filterBarAction.setEnabled(projectLoaded);

            if (currentFolder != null) {
                // Detach from the folder being left, so its ordering and model changes no longer
                // drive this view.
                currentFolder.removePropertyChangeListener(orderingListener);
                currentFolder.removePropertyChangeListener(modelChangedListener);
            }

            AlbumObject previousFolder = currentFolder;
            currentFolder = folder;

            currentFolder.addPropertyChangeListener("ordering", orderingListener);
            currentFolder.addPropertyChangeListener("modelChanged", modelChangedListener);
            currentFolder.addPropertyChangeListener("moved", modelChangedListener);
            addressBar.setFolder(folder);
            
            // Without a project only the welcome card is shown. The method returns before the
            // tiles are rebuilt and before "currentFolder" is fired, but the listeners are already
            // attached to the new folder.
            if (!projectLoaded) {
                viewPanel.setSelectedCard(welcomePanel);
                folderPropertyPanel.reset();
                return;
            }
            parentFolderAction.setEnabled(folder != null && folder.getParent() != null);
            if (!isPreviewTabShowing()) {
                setExplorerView();
            }
            explorer.removeAll();            

            children = folder.getChildren();
            // A folder without a child list leaves the explorer empty. In that case the menus, the
            // status bar and listeners of "currentFolder" are not updated.
            if (children == null) return;
            
            for (AlbumObject ao : children) {
                addJAO(ao);
            }

            if (Config.getConfig().isScrollToTop()) {
                explorerScrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0));
            }
            
            validate();
            repaint();

            updateOrderingMenus();

            handleDisablingOfOrderingMenus();

            updateStatusBar();

            representingAlbumObjectListener = (PropertyChangeEvent evt) -> explorer.repaint();
            currentFolder.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);

            // Focus follows only if the explorer card holds the focus cycle. After going up one
            // level, the tile of the folder just left gets focus. Otherwise, focus on a tile that
            // removeAll discarded moves to the explorer panel so it is not lost.
            KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            if (mgr.getCurrentFocusCycleRoot() == explorerCard) {
                MileNixObject jao = explorer.getMileNixObject(previousFolder);
                if (jao != null && currentFolder.equals(previousFolder.getParent())) {
                    jao.requestFocusInWindow();
                } else {
                    if (mgr.getFocusOwner() instanceof MileNixObject) {
                        explorer.requestFocusInWindow();
                    }
                }
            }

            // With null as the old value the event always fires, even when the same folder is
            // viewed again.
            firePropertyChange("currentFolder", null, currentFolder);

            if (MileNix.logger.isLoggable(Level.FINER))
                sw.print();

        }
    }

    /**
     * Moves the single browser panel between the preview window and the view panel, since a
     * component can have only one parent.
     */
    private void setPreviewMode(Config.PreviewMode mode) {
        // Read before the panel is moved, because moving it hides it.
        boolean previewWasShowing = browserPanel.isShowing();
        if (mode == Config.PreviewMode.integrated) {
            // Integrated preview
            if (!viewModeBar.contains(previewButton)) {
                // Index 2 places the preview button third in the view mode bar.
                viewModeBar.add(previewButton, 2);
                if (previewWindow.isVisible()) {
                    previewWindow.setVisible(false);
                }
                previewWindow.remove(browserPanel);
                viewPanel.add(browserPanel, "browserPanel");
                validate();
            }
        }
        else {
            // Windowed preview
            if (viewModeBar.contains(previewButton)) {
                viewModeBar.remove(previewButton);
                previewButton.setSelected(false);
                viewPanel.remove(browserPanel);
                // Keeps the panel visible after it is taken out of the card panel, before the
                // window installs it.
                browserPanel.setVisible(true);
                validate();
                setExplorerView();
            }
            // Runs on every call in windowed mode, even if the panel was already windowed.
            previewWindow.installBrowserPanel(browserPanel);
        }
        if (previewWasShowing) {
            // Deferred so the preview is shown again only after the move and validate have taken
            // effect.
            SwingUtilities.invokeLater(this::showPreview);
        }
    }

    public void showPreview() {
        Tracer.getInstance().trace("preview album", "previewMode:" + Config.getConfig().getPreviewMode().name());
        switch(Config.getConfig().getPreviewMode()) {
        case integrated:
            previewButton.setSelected(true);
            viewPanel.setSelectedCard(browserPanel);
            break;
        case windowed:
            if (!previewWindow.isVisible()) {
                previewWindow.setVisible(true);
            }
            // A minimized preview window is restored before it is brought to the front.
            if (previewWindow.getState() == Frame.ICONIFIED) {
                previewWindow.setState(Frame.NORMAL);
            }
            SwingUtilities.invokeLater(previewWindow::toFront);
            break;
        }
    }

    private MileNixObject addJAO(AlbumObject ao) {
        // Appends the tile after the existing ones.
        return addJAO(explorer.getComponentCount(), ao);
    }

    private MileNixObject addJAO(int index, AlbumObject ao) {
        MileNixObject jao = new MileNixObject(ao, explorer);
        // The filter is applied before the tile is added, so it never shows unfiltered.
        applyFilter(jao);
        prepareJAO(jao);
        explorer.add(jao, index);
        return jao;
    }
    
    /**
     * Wires a tile: space starts review mode, typing navigates, and drags may copy, move or link.
     * The tile's AlbumObject also reports "name" changes to this explorer so folder renames
     * refresh the current node.
     */
    void prepareJAO(MileNixObject jao) {
        jao.addFocusListener(componentFocusListener);
        jao.getInputMap().put(space, "slideShowAction");
        jao.getActionMap().put("slideShowAction", reviewModeAction);
        jao.addKeyListener(explorer.typeNavigator);
        DragSource ds = DragSource.getDefaultDragSource();
        ds.createDefaultDragGestureRecognizer(jao, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, peekPanel.chainListeners(new DragGestureButtonFilter(explorer)));
        jao.addMouseListener(mouseOnComponentAdapter);
        jao.addMouseMotionListener(mouseMotionOnComponentListener);
        jao.ao.addPropertyChangeListener("name", this);        
    }
    
    void updateRotateActions(AlbumObject ao) {
        rotateLeftAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        rotateRightAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
        flipAction.setEnabled(!ao.isFolder() && ao.hasDisplayableImage());
    }

    /**
     * Turns two corner points into a rectangle with non-negative size, whatever their order.
     * Example: p1 (10,40) and p2 (4,25) give x=4, y=25, width=6, height=15.
     */
    private static void points2rect(Point p1, Point p2, Rectangle r) {
        if (p1 == null)
            throw new NullPointerException("p1 is null");
        if (p2 == null)
            throw new NullPointerException("p2 is null");
        if (r == null)
            throw new NullPointerException("r is null");
        r.x = Math.min(p1.x, p2.x);
        r.y = Math.min(p1.y, p2.y);
        r.width = p2.x - p1.x;
        if (r.width < 0) {
            r.width = -r.width;
        }
        r.height = p2.y - p1.y;
        if (r.height < 0) {
            r.height = -r.height;
        }
    }

    /**
     * Returns false unless the event is the platform's popup trigger, so the caller can handle the
     * event otherwise.
     */
    private boolean maybeShowPopup(MouseEvent e, JPopupMenu popup) {
        if (e.isPopupTrigger()) {
            if (popup == componentPopup) {
                // The component popup is only passed for events on tiles, so the component is a
                // MileNixObject.
                MileNixObject jao = (MileNixObject) e.getComponent();
                try {
                    FileFilters.BasicImageInfo imageInfo = jao.ao.getImageInfo();
                    rawSettingsMenu.setVisible(jao.ao.getCategory() == Category.image && imageInfo != null
                            ? imageInfo.isRaw()
                            : false);
                    copyRAWSettingsAction.setEnabled(explorer.selectionModel.getSingleSelected() != null);
                } catch(IOException ioe) {}
                // A tile whose link target is missing gets the broken link popup, but the
                // component menu state below is still updated.
                if (!LinkFile.exists(jao.ao.getFile(), jao.ao.getEngine())) {
                    popup = brokenLinkPopup;
                }
                Category cat = jao.ao.getCategory();
                includeOriginalAction.setEnabled(cat == Category.image || cat == Category.video);
                includeOriginalAction.setSelected(jao.ao.isIncludeOriginal());
                // Menu item index equals the rating, and negative ratings select item 0.
                ratingSubMenu.getItem(Math.max(jao.ao.getRating(), 0)).setSelected(true);
                // Flag menu items are in the same order as the flag constants.
                flagSubMenu.getItem(jao.ao.getFlag().ordinal()).setSelected(true);
                useOriginalAction.setSelected(jao.ao.isUseOriginal());
                if (cat == Category.video) {
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.doNotReEncode"));
                }
                else {
                    includeOriginalAction.putValue(Action.NAME, Msg.get("edit.includeOriginal"));
                }
                hideAction.setEnabled(jao.ao.getCategory() == Category.folder || jao.ao.getCategory() == Category.webPage);
                hideAction.setSelected(jao.ao.isHidden());
                useAsFolderThumbnailAction.setSelected(((AlbumObjectImpl)jao.ao).isClosestRepObject());
                effectsMenu.updateMenuState(jao.ao);
                orderSelectedByMenu.setEnabled(explorer.selectionModel.getSelectionCount() > 1);
                int nSelected = explorer.selectionModel.getSelectedObjects().size();
                renameAction.putValue(Action.NAME, 
                        nSelected > 1 ?
                            Msg.get("rename.renameNItems", Integer.valueOf(nSelected)) + "..." :
                        Msg.get("edit.renameFile"));
                if (contextMenuListener != null) {
                    // The skin menu is rebuilt on each show. A failing skin listener only prints a
                    // stack trace so the popup still opens.
                    skinContextMenu.removeAll();
                    try {contextMenuListener.accept(skinContextMenu);} catch (Throwable t) {t.printStackTrace(System.err);}
                }
                showTargetMenuItem.setVisible(jao.ao.isInternalLink());
            }
            else if (popup == explorerPopup) {            
                File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
                File templatesDir = new File(skinDir, "templates");
                // The templates menu is rebuilt on each show, so templates added to the skin
                // appear without a restart.
                templatesMenu.removeAll();
                templatesMenu.add(newWebLocationAction);
                newEmptyPageAction.setEnabled(isFullSiteSupport());
                templatesMenu.add(newEmptyPageAction);
                if (templatesDir.exists()) {
                    templatesMenu.addSeparator();
                    for (File f : templatesDir.listFiles(new TemplateFilter())) {
                        JMenuItem item = new JMenuItem(f.getName());
                        item.setName(f.getName());
                        item.addActionListener(templateListener);
                        templatesMenu.add(item);
                    }
                }
            }
            popup.show(e.getComponent(), e.getX(), e.getY());
            return true;
        }
        return false;
    }
    
    /**
     * A skin supports full sites if it has a templates folder or its properties say so.
     */
    private boolean isFullSiteSupport() {
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(parent.engine.getSkin());
        File templatesDir = new File(skinDir, "templates");            
        return templatesDir.exists() || parent.engine.getSkinProperties().isFullSiteSupport();
    }

    @Override
    public void lostOwnership(Clipboard cb, Transferable ts) {}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("name".equals(evt.getPropertyName())) {
            AlbumObject source = (AlbumObject) evt.getSource();
            // Only folder renames matter. The refresh is deferred so it runs on the EDT after the
            // rename event is handled.
            if (source.isFolder()) {
                SwingUtilities.invokeLater(this::refreshCurrentNode);
            }
        }
    }

    private void initToolBar() {
        toolBar.add(addButton);
        toolBar.add(newFolderAction, true);
        toolBar.add(newViewButton, true);
        toolBar.add(newPageButton, true);
        toolBar.add(excludeSelectedAction);
        toolBar.addGroup(rotateLeftAction, rotateRightAction);
        toolBar.add(Box.createHorizontalStrut(4));
        toolBar.addSeparator();
        toolBar.addGroup(UndoHandler.getInstance().getUndoAction(), UndoHandler.getInstance().getRedoAction());
        toolBar.add(Box.createHorizontalStrut(4));
    }

    public void populateOrganizeMenu(JMenu menu) {
        menu.add(wrapInFolderAction);
        menu.add(flattenAction);
        menu.add(groupAlphabeticallyAction);
        menu.add(groupByDateAction);
        menu.add(groupByCalendarAction);
        menu.add(groupByPlaceAction);
        menu.add(groupByKeywordsAction);
        menu.add(groupByCreatorAction);
    }

    private static class TemplateFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName().toLowerCase();
            // Names are compared in lower case, so ".HTML" matches too.
            if (name.equals("empty-page.htt")) // Empty page is presented separately
                return false;
            return name.endsWith(".htt") || name.endsWith(".htm") || name.endsWith(".html");
        }
    }

    public boolean isPreviewTabShowing() {
        return viewPanel.getSelectedCard() == browserPanel;
    }

    public void setEnableRefresh(boolean enable) {
        renderThread.setEnableRefresh(enable);
    }

    /**
     * Polls the current folder every 200 ms and refreshes the view after changes made outside the
     * UI.
     */
    class RenderThread extends Thread {
        private int nErrors = 0;
        private int counter = 0;
        private boolean enableRefresh = true;

        public boolean isEnableRefresh() {
            return enableRefresh;
        }

        public void setEnableRefresh(boolean enableRefresh) {
            this.enableRefresh = enableRefresh;
        }

        public RenderThread() {
            super("MileNixExplorer.RenderThread");
            // A daemon thread does not keep the JVM running on exit.
            setDaemon(true);
        }

        @Override
        public void run() {
            for (;;) {
                try {
                    for (;;) {
                        try {
                            Thread.sleep(200);
                            // Read once so the whole check uses the same folder even if the EDT
                            // switches folders meanwhile.
                            AlbumObject cf = currentFolder;
                            if ((isExplorerMode() || isEditMode()) && enableRefresh) {
                                // Only check on every fifth tick, i.e. about once a second
                                if (counter % 5 == 0 && cf != null) {
                                    long lastModified = cf.getFile().lastModified();
                                    long lastRefreshed = ((AlbumObjectImpl)cf).getLastRefreshed();
                                    // The folder no longer exists. The nearest ancestor that still
                                    // reports a modification time is selected instead.
                                    if (lastModified == 0 && !cf.getFile().exists()) {
                                        cf = cf.getParent();
                                        while (cf != null) {
                                            if (cf.getLastModified() != 0) {
                                                // We have an ancestor
                                                selectNode(cf);
                                                break;
                                            }
                                            cf = cf.getParent();
                                        }
                                    }
                                    else if (lastModified > lastRefreshed && System.currentTimeMillis() - lastModified > 1000) {
                                        // There have been changes to the
                                        // file system outside of the
                                        // UI (outside the EDT).
                                        Debug.log("Refreshing current folder due to external file system changes");
                                        // Blocks until the refresh is done. The current folder is
                                        // read again on the EDT because it may have changed since
                                        // the check.
                                        SwingUtilities.invokeAndWait(() -> {
                                            AlbumObject folderToRefresh = currentFolder;
                                            if (folderToRefresh != null) {
                                                folderToRefresh.invalidate();
                                                imageCache.clear();
                                                refreshCurrentNode();
                                                if (isExplorerMode()) {
                                                    viewFolder(folderToRefresh);
                                                }
                                                else if (MileNixExplorer.this.isEditMode() && editor.customUI == null) {
                                                    try {
                                                        File f = editor.ao.getFile();
                                                        if (f instanceof CachedFile) {
                                                            ((CachedFile) f).clear();
                                                        }
                                                        editor.ao.updateRepresentingIcon();
                                                        editor.updateImage(true);
                                                    }
                                                    catch(IOException ex) {
                                                        Logger.getLogger(MileNixExplorer.class.getName())
                                                                .log(Level.SEVERE, null, ex);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } // try
                        catch (InterruptedException e) {
                        }
                        // Counts every tick, also outside explorer and edit mode, so the
                        // one-in-five spacing is kept.
                        ++counter;
                    }
                } // try
                catch (InvocationTargetException t) {
                    // Only the first failure for the life of the thread shows a dialog, and later
                    // ones are only printed. The pause before resuming avoids a tight error loop.
                    if (++nErrors == 1) {
                        Debug.showErrorDialog(MileNixExplorer.this, t.getCause());
                    }
                    System.err.println("Render thread reported error: " + t.getCause());
                    try {Thread.sleep(500);} catch (InterruptedException e) {}
                }
            } // for
        } // run()
    }

}
