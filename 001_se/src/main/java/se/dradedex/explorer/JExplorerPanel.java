/*
 * Shows the current folder's album objects as child components and acts as both drag source and
 * drop target for them. Drag events pass through decideDropAction to choose copy, move or link,
 * while dragOver records the shared position state (closestObject, insertBefore, caretLocation,
 * dropTargetObject) that paint draws and that drop, handleMileNixObjectDrop and handleFileAdd
 * later read. Dragged album objects are reordered inside the folder or moved into a folder object.
 * Dropped external files are filtered, checked for name clashes, copied, moved or linked, and
 * inserted at findInsertIndex. When no project is loaded, file drops lead to project creation or
 * loading instead. Cut and paste (initiateMove, completeMove) reuse the same move path, and
 * structure listeners are told after each finished drop.
 */
package se.dradedex.explorer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.milenix.undo.EditGroup;
import net.milenix.undo.UndoHandler;
import net.milenix.undo.UndoableGroupEdit;

import se.dradedex.component.Hour;
import se.dradedex.component.tags.TagsTransferable;
import se.dradedex.explorer.event.MoveEvent;
import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.io.RenamedFile;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.FileCopier;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.JNewProjectDialog;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.PluginManager;
import se.dradedex.milenix.SkinManager;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.TypeNavigator;
import se.dradedex.milenix.WebLocation;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;

/**
 * The constructor registers this panel as the listener of its own DropTarget.
 * dragGestureRecognized starts drags of the selected objects, so this panel can also be the source
 * of the drags it receives.
 */
public class JExplorerPanel extends MileNixObjectsPanel implements
        DragGestureListener, DropTargetListener {
    public static final String NAME = "explorerPanel";

    /**
     * The objects being dragged or cut, or null when no drag or move is pending. It is set by
     * dragGestureRecognized and initiateMove, read by dragOver to refuse drops onto a dragged
     * object, and cleared by drop and resetMove.
     */
    private List<MileNixObject> draggedObjects;
    /**
     * When non-null, paint overlays this rectangle as a filled, outlined selection area on top of
     * the children.
     */
    Rectangle rubberband;
    /**
     * Insertion marker shown while dragging, in panel coordinates. The point (0,0) means "no
     * position" and makes paintCaret outline the whole visible view. null hides it; dragOver
     * clears it over a folder so the folder highlight shows instead.
     */
    private Point caretLocation;
    /**
     * The object directly under the pointer during dragOver, or null. A folder here receives moved
     * objects and added files, and tag drops go to whatever object it is.
     */
    MileNixObject dropTargetObject;
    /**
     * Whether an insertion goes before closestObject (true) or after it. findInsertIndex turns the
     * pair into a component index.
     */
    boolean insertBefore;
    /**
     * Copy-on-write list: add and remove build a new list and swap it in, so fireStructureChanged
     * iterates a list that is never changed under it.
     */
    private transient ArrayList<StructureListener> structureListeners;
    /**
     * Optional message painted centred behind the children; null paints nothing.
     */
    private String backgroundText;
    
    /**
     * Reloads the current folder. Holding Shift or Alt also empties the on-disk thumbnail cache of
     * that folder first.
     */
    public Action refreshAction;

    /**
     * Type-to-find support: supplies the focused object's name and moves focus to the next visible
     * object whose name matches what was typed.
     */
    TypeNavigator typeNavigator = new TypeNavigator(this) {
        // Falls back to the first child when nothing is focused, so a name is available before any
        // selection exists.
        public String getFocusedName() {
            String name = "";
            MileNixObject focused = selectionModel.getFocusedObject();
            if (focused == null) {
                focused = (MileNixObject) getComponent(0);
            }
            if (focused != null) {
                name = focused.ao.getName();
            }
            return name;
        }
        
        // Searches forward from the object after the focused one to the end, then wraps to the
        // start and stops just before the focused one. For example, with five children and focus
        // on index 2 it checks 3, 4, 0, 1. The focused object itself is never matched. Hidden
        // objects are skipped.
        public void focusNextMatching(String prefix) {
            MileNixObject focused = selectionModel.getFocusedObject();
            if (focused == null) {
                // With nothing focused the search starts after the first visible object. If no
                // object is visible, nothing happens and no beep is made.
                focused = getFirstVisibleObject();
            }
            if (focused != null) {
                Component[] comps = getComponents();
                // The selection model's index of the focused object is used as the start position
                // in the component array.
                int focusedIndex = selectionModel.indexOf(focused);
                for (int i = focusedIndex + 1; i < comps.length; i++) {
                    MileNixObject jao = (MileNixObject) comps[i];
                    if (jao.isVisible() && isMatch(jao.ao.getName())) {
                        selectionModel.selectSingle(jao);
                        scrollRectToVisible(jao.getBounds());
                        return;
                    }
                }
                for (int i = 0; i < focusedIndex; i++) {
                    MileNixObject jao = (MileNixObject) comps[i];
                    if (jao.isVisible() && isMatch(jao.ao.getName())) {
                        selectionModel.selectSingle(jao);
                        scrollRectToVisible(jao.getBounds());
                        return;
                    }
                }
                // Beeps only when both passes found no match.
                Toolkit.getDefaultToolkit().beep();
            }
        }
    };

    /**
     * Sets up repainting on image size changes, click tracking for insertion, the initial icon
     * scale, the flow layout gaps, the drop target and the refresh action.
     */
    public JExplorerPanel(final MileNixExplorer context) {
        super(context);
        
        // Each time the context gets a new engine, a listener is attached to it that repaints when
        // its image dimensions or scale change.
        MileNixContext.getInstance().addPropertyChangeListener("engine", evt -> {
            AlbumBean engine = (AlbumBean) evt.getNewValue();
            engine.addPropertyChangeListener(evt1 -> {
                if (evt1.getPropertyName().equals("imageDim") || evt1.getPropertyName().equals("imageScale")) {
                    repaint();
                }
            });
        });
        
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A left or right click records the nearest object and which half of it was hit,
                // so findInsertIndex has a position for a later insertion. For example, an object
                // at x=100 with width 80 has centre 140, and a click at x=120 sets insertBefore to
                // true.
                if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
                    MileNixObject jao = closestObject = getNearestObject(e.getPoint());
                    if (jao != null) {
                        int center = jao.getX() + jao.getWidth() / 2;
                        insertBefore = e.getPoint().x < center;
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
                // Taking focus on press lets key typing reach this panel and its type navigator.
                requestFocusInWindow();
            }
        });
        setBackground(MileNixColor.text);
        setBorder(new EmptyBorder(5, 15, 5, 15));
        // Default scale is 100 percent with large thumbnails, else 60. A stored "iconScale"
        // preference overrides it. For example, with no preference and large thumbnails off, the
        // slider shows 60 and the icon scale becomes 0.6.
        int scale = context.parent.preferencesWindow.largeThumbnails.isSelected() ? 100 : 60;
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        scale = prefs.getInt("iconScale", scale);
        context.thumbZoomSlider.setValue(scale);
        setIconScale(scale / 100.0);
        // These gaps also position the drag caret, which sits half a gap away from the target
        // object.
        explorerThumbsLayout.setHgap(32);
        explorerThumbsLayout.setVgap(26);
        setLayout(explorerThumbsLayout);
        // Create a new drop target, let this class handle events
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, this));

        refreshAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The event may be null, for example when the action is invoked directly; then
                // only the in-memory refresh runs.
                if (e != null && (e.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0) {
                    File dir = context.currentFolder.getFile();
                    File milenixDir = new File(dir, ".milenix");
                    File thumbsDir = new File(milenixDir, "cache");
                    if (thumbsDir.exists()) {
                        System.out.println("Flushing thumbnail cache in " + thumbsDir);
                        IO.emptyDir(thumbsDir);
                    }
                }
                // The memory cache is cleared and the folder invalidated before refreshing, so
                // reloaded thumbnails and listings come from disk rather than stale entries.
                context.imageCache.clear();
                MileNix.logger.fine("Refreshing");
                context.currentFolder.invalidate();
                context.refreshCurrentNode();
                // The folder is reselected in the tree and then shown again, so the tree and the
                // panel agree after the reload.
                context.selectNode(context.currentFolder);
                context.viewFolder(context.currentFolder);
            }

        };

        ContextHelp.getInstance().add(this, "Explore");
    }

    /**
     * Children are assumed to all be MileNixObject. Returns null when no child is visible.
     */
    MileNixObject getFirstVisibleObject() {
        for (Component c : getComponents()) {
            if (c.isVisible()) {
                return (MileNixObject) c;
            }
        }
        return null;
    }

    /**
     * Width follows the parent, so the flow layout wraps rows to the parent's (viewport's) width
     * while the layout decides the height. A parent must be present.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension p = super.getPreferredSize();
        int preferredWidth = getParent().getWidth();
        return new Dimension(preferredWidth, p.height);
    }

    /**
     * null-safe: only a non-null object whose category is folder accepts drops into itself.
     */
    private boolean isDroppableFolder(MileNixObject jao) {
        return jao != null && jao.ao.getCategory() == Category.folder;
    }

    /**
     * A project counts as loaded only when a root folder exists and has a non-empty name.
     */
    private boolean isProjectLoaded() {
        return (context.rootFolder != null && context.rootFolder.getName().length() > 0);
    }

    public String getBackgroundText() {
        return backgroundText;
    }

    /**
     * Repaints at once so the new text is visible.
     */
    public void setBackgroundText(String backgroundText) {
        this.backgroundText = backgroundText;
        repaint();
    }

    /**
     * Overlays are drawn after super.paint has painted the children, so they appear on top. The
     * order is rubberband, then caret, then folder highlight.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (rubberband != null) {
            paintRubberband(g);
        }
        if (caretLocation != null) {
            paintCaret(g);
        }
        if (isDroppableFolder(dropTargetObject)) {
            paintDropTargetFolder(g);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        // Centres the background text at 20 points. For example, a panel 400 wide and text 100
        // wide gives x=150. The baseline is the ascent plus half the leftover height.
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (backgroundText != null) {
            g.setColor(Color.darkGray);
            Font originalFont = g.getFont();
            g.setFont(originalFont.deriveFont(20f));
            FontMetrics fm = g.getFontMetrics();
            String s = backgroundText;
            Rectangle2D rect = fm.getStringBounds(s, g);
            LineMetrics lm = fm.getLineMetrics(s, g);
            g.drawString(s, (int) (getWidth() - rect.getWidth()) / 2, (int) (lm.getAscent() + (getHeight() - rect.getHeight()) / 2));
            // The original font is restored so later painting with this Graphics is not left at 20
            // points.
            g.setFont(originalFont);
        }
    }

    private void paintRubberband(Graphics g) {
        g.setColor(MileNixColor.rubberBand);
        g.fillRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
        g.setColor(MileNixColor.textHighlight);
        g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
    }

    /**
     * Three caret forms. At (0,0) the visible viewport area is outlined with a 3-pixel frame inset
     * by 3, which requires the parent to be a JViewport. In details view it is a 2-pixel
     * horizontal bar across the width minus one gap. Otherwise it is a 2-pixel vertical bar of
     * icon height with small serif strokes at its top and bottom.
     */
    private void paintCaret(Graphics g2d) {
        Graphics2D g = (Graphics2D) g2d;
        g.setColor(MileNixColor.textText);
        Point cl = caretLocation;

        if (caretLocation.equals(new Point(0, 0))) {
            // Caret at origin: outline the whole visible area
            Rectangle r = ((JViewport) (getParent())).getViewRect();
            r.grow(-3, -3);
            g.setStroke(new BasicStroke(3f));
            g.drawRect(r.x, r.y, r.width, r.height);
        } else if (getLabelType() == Config.LabelType.details) {
            g.fillRect(cl.x, cl.y, getWidth() - explorerThumbsLayout.getHgap(), 2);
        } else {
            int h = getIconBounds().height;
            g.fillRect(cl.x, cl.y, 2, h);
            g.drawLine(cl.x - 2, cl.y, cl.x + 3, cl.y);
            g.drawLine(cl.x - 1, cl.y + 1, cl.x + 2, cl.y + 1);
            g.drawLine(cl.x - 2, cl.y + h, cl.x + 3, cl.y + h);
            g.drawLine(cl.x - 1, cl.y + h - 1, cl.x + 2, cl.y + h - 1);
        }
    }

    /**
     * Covers the whole folder object with the translucent rubber-band colour to show it will
     * receive the drop.
     */
    private void paintDropTargetFolder(Graphics g) {
        Rectangle r = dropTargetObject.getBounds();
        g.setColor(MileNixColor.rubberBand);
        g.fillRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Retrieves the visible component that is located before a given relative component
     * in this container.
     */
    MileNixObject getPreviousComponent(MileNixObject rel) {
        Component[] comps = getComponents();
        for (int i = comps.length - 1; i >= 0; i--) {
            if (comps[i] == rel) {
                while (i >= 1) {
                    i--;
                    if (comps[i].isVisible()) {
                        return (MileNixObject) comps[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the visible component that is located after the given relative component
     * in this container.
     */
    MileNixObject getNextComponent(MileNixObject rel) {
        // The outer loop stops before the last index, so a rel that is the last child, or that has
        // no visible successor, gives null.
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length - 1; i++) {
            if (comps[i] == rel) {
                while (i < comps.length - 1) {
                    i++;
                    if (comps[i].isVisible()) {
                        return (MileNixObject) comps[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Debug text for an action mask. For example, COPY|MOVE gives "ACTION_COPY ACTION_MOVE " with
     * a trailing space, and 0 gives an empty string.
     */
    static String dndActionsToString(int sa) {
        return ((sa & DnDConstants.ACTION_COPY) != 0 ? "ACTION_COPY " : "") + ((sa & DnDConstants.ACTION_MOVE) != 0 ? "ACTION_MOVE " : "") + ((sa & DnDConstants.ACTION_LINK) != 0 ? "ACTION_LINK " : "");
    }

    /**
     * Source actions of the current dnd operation
     */
    private int sourceActions;

    /**
     * Anything that is not a drag event is cast as a drop event, so only those two event kinds may
     * be passed.
     */
    private static int getSourceActions(DropTargetEvent dtde) {
        if (dtde instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) dtde).getSourceActions();
        } else {
            return ((DropTargetDropEvent) dtde).getSourceActions();
        }
    }

    private static int getDropAction(DropTargetEvent dtde) {
        if (dtde instanceof DropTargetDragEvent) {
            return ((DropTargetDragEvent) dtde).getDropAction();
        } else {
            return ((DropTargetDropEvent) dtde).getDropAction();
        }
    }
    
    /**
     * Tells whether the drop action is the platform's plain, unmodified one for the source. On
     * Linux that means copy is in both the source actions and the drop action. Elsewhere it means
     * move is in both, or the source offers no move and copy is in both. For example, on Windows a
     * source offering COPY|MOVE with drop action MOVE gives true, and with drop action COPY gives
     * false.
     */
    private boolean isDefaultAction(DropTargetEvent dtde) {
        int dropAction;
        if (dtde instanceof DropTargetDragEvent) {
            dropAction = ((DropTargetDragEvent) dtde).getDropAction();
        } else {
            dropAction = ((DropTargetDropEvent) dtde).getDropAction();
        }

        if (Platform.isLinux()) {
            return (sourceActions & DnDConstants.ACTION_COPY & dropAction) > 0;
        } else {
            return (sourceActions & DnDConstants.ACTION_MOVE & dropAction) > 0
                    || ((sourceActions & DnDConstants.ACTION_MOVE) == 0
                    && (sourceActions & DnDConstants.ACTION_COPY & dropAction) > 0);
        }
    }

    /**
     * The decision logic for a drop.
     */
    int decideDropAction(DropTargetEvent dtde) {
        int result = decideDropAction(dtde, false);
        return result;
    }

    /**
     * The decision logic for a drop.
     */
    int decideDropAction(DropTargetEvent dtde, boolean overrideSourceActions) {
        boolean isMileNixObject;
        boolean isTags;
        int dropAction;
        int sa;

        if (dtde instanceof DropTargetDragEvent) {
            isMileNixObject = ((DropTargetDragEvent) dtde).isDataFlavorSupported(AlbumObject.albumObjectFlavor);
            isTags = ((DropTargetDragEvent) dtde).isDataFlavorSupported(TagsTransferable.tagsFlavor);
            dropAction = ((DropTargetDragEvent) dtde).getDropAction();
            sa = ((DropTargetDragEvent) dtde).getSourceActions();
        } else {
            isTags = ((DropTargetDropEvent) dtde).isDataFlavorSupported(TagsTransferable.tagsFlavor);
            isMileNixObject = ((DropTargetDropEvent) dtde).isDataFlavorSupported(AlbumObject.albumObjectFlavor);
            dropAction = ((DropTargetDropEvent) dtde).getDropAction();
            sa = ((DropTargetDropEvent) dtde).getSourceActions();
        }

        // Tags are always copied, album objects keep the given drop action
        if (isTags) {
            return DnDConstants.ACTION_COPY;
        }
        if (isMileNixObject) {
            return dropAction;
        }
        
        try {
            // Only file drops reach this point; the two cases above return before the
            // configuration is read.
            Config.FileAddMethod defaultBehavior = Config.getConfig().getFileAddMethod();

            // isDefaultAction reads sourceActions, so a drag event must have stored them before
            // this decision is meaningful.
            if (isDefaultAction(dtde)) {
                return defaultBehavior.getAction();
            }
            
            if (defaultBehavior == Config.FileAddMethod.COPY
                    || defaultBehavior == Config.FileAddMethod.ASK) {
                if (dropAction == DnDConstants.ACTION_COPY) {
                    return isProjectLoaded() ? defaultBehavior.getAltAction() : DnDConstants.ACTION_MOVE;
                }
                return dropAction;
            } else {
                // Link is default
                if (dropAction == DnDConstants.ACTION_LINK) {
                    return isProjectLoaded() ? defaultBehavior.getAltAction() : DnDConstants.ACTION_MOVE;
                }
                return dropAction;
            }
        } finally {
            // Unless overridden, keep the drop action when it equals the source actions
            if (!overrideSourceActions && dropAction == sa) {
                return dropAction;
            }
        }
    }

    /**
     * Source actions are stored before deciding, because decideDropAction depends on them through
     * isDefaultAction. The drag is accepted only if it offers a usable flavour.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        updateSourceActions(dtde);
        if (MileNix.logger.isLoggable(Level.FINER)) {
            System.out.println("Enter: Sourceactions: " + dndActionsToString(dtde.getSourceActions()));
            System.out.println("Enter: Dropaction: " + dndActionsToString(dtde.getDropAction()));
            System.out.println("Enter: Decision: " + dndActionsToString(decideDropAction(dtde)));
            System.out.println("");
        }
        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            dtde.acceptDrag(decideDropAction(dtde));
        } else {
            dtde.rejectDrag();
        }
    }

    /**
     * Besides accepting or rejecting the drag, this autoscrolls, computes the caret for files and
     * album objects, picks the drop target under the pointer, refuses drops onto any dragged
     * object, and repaints.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        updateSourceActions(dtde);
        if (MileNix.logger.isLoggable(Level.FINER)) {
            System.out.println("Over: Sourceactions: " + dndActionsToString(dtde.getSourceActions()));
            System.out.println("Over: Dropaction: " + dndActionsToString(dtde.getDropAction()));
            System.out.println("Over: Decision: " + dndActionsToString(decideDropAction(dtde)));
            System.out.println("");
        }
        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            dtde.acceptDrag(decideDropAction(dtde));
            // A 60x60 square centred on the pointer is scrolled into view, which scrolls the panel
            // near its edges. For example, the pointer at (200,300) gives the rectangle
            // (170,270,60,60).
            Rectangle r = new Rectangle(dtde.getLocation(), new Dimension(60, 60));
            r.translate(-30, -30);
            scrollRectToVisible(r);

            // Set caret position
            Point dragLocation = dtde.getLocation();
            // Without a nearest object the caret sits at the top-left inset, meaning insertion at
            // the start.
            int xpos = getInsets().left;        // Default is to insert first
            int ypos = getInsets().top;
            
            // closestObject is refreshed on every drag move; findInsertIndex and handleFileAdd
            // read it after the drop.
            MileNixObject target = closestObject = getNearestObject(dragLocation);

            // Tag drops draw no caret; only the object under the pointer matters for them.
            if (!dtde.isDataFlavorSupported(TagsTransferable.tagsFlavor)) {
                if (target != null) {
                    // Details rows stack vertically, so the caret is a horizontal line half a
                    // vertical gap above or below the row. For example, a row at y=100 with height
                    // 40 and vgap 26 has centre 120, and the pointer at y=110 puts the caret at
                    // y=87.
                    if (getLabelType() == Config.LabelType.details) {
                        xpos = explorerThumbsLayout.hgap / 2;
                    int vcenter = target.getY() + target.getHeight() / 2;
                    insertBefore = (dragLocation.y < vcenter);
                        if (insertBefore) {
                        ypos = target.getY() - explorerThumbsLayout.vgap / 2;
                    } else {
                        ypos = target.getY() + target.getHeight() + explorerThumbsLayout.vgap / 2;
                    }
                        // A file drag beside the row rather than over it drops the position. The
                        // caret becomes (0,0), which outlines the whole view, and with
                        // closestObject null the files are appended at the end.
                        if (!dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)
                                && (dragLocation.x < target.getX() || dragLocation.x > target.getX() + target.getWidth())) {
                            ypos = 0;
                            xpos = 0;
                            closestObject = null;
                        }
                } else {
                        // Thumbnails flow horizontally, so the caret is a vertical bar half a
                        // horizontal gap left or right. For example, a target at x=200 with width
                        // 100 and hgap 32 has centre 250, and the pointer at x=230 puts the caret
                        // at x=184.
                        ypos = target.getY() - 2; // Two pixels is the default border around the image
                        int center = target.getX() + target.getWidth() / 2;
                        insertBefore = dragLocation.x < center;
                    if (insertBefore) {
                            xpos = target.getX() - explorerThumbsLayout.hgap / 2;
                        } else {
                            xpos = target.getX() + target.getWidth() + explorerThumbsLayout.hgap / 2;
                    }
                        // A file drag above or below the thumbnail, or more than one gap away from
                        // it sideways, falls back to the whole-view caret and append.
                        if (!dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)
                                && (dragLocation.y < target.getY() || dragLocation.y > target.getY() + target.getHeight()
                                    || dragLocation.x < target.getX() - explorerThumbsLayout.hgap
                                    || dragLocation.x > target.getX() + target.getWidth() + explorerThumbsLayout.hgap)) {
                            ypos = 0;
                            xpos = 0;
                            closestObject = null;
                        }
                    }
                }
                caretLocation = new Point(xpos, ypos);
            }
            // Reset on each move; it is set again only while the pointer is inside the nearest
            // object's bounds.
            dropTargetObject = null;
            if (target != null && target.getBounds().contains(dragLocation)) {
                // Make sure we're not dropping on one of the dragged objects
                if (getDraggedObjects() != null) {
                    for (MileNixObject jao : getDraggedObjects()) {
                        if (jao.ao.getFile().equals(target.ao.getFile())) {
                            dtde.rejectDrag();
                            return;
                        }
                    }
                }
                
                dropTargetObject = target;
                // Over a folder the insertion caret is hidden, so only the folder highlight is
                // painted.
                if (isDroppableFolder(target)) {
                    caretLocation = null;
                }
            
            }
            repaint();
        } else {
            dtde.rejectDrag();
        }
    }

    /**
     * Re-accepts with a fresh decision when the user changes modifier keys. The stored source
     * actions and the flavour check are not renewed here.
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
        if (MileNix.logger.isLoggable(Level.FINER)) {
            System.out.println("Changed: Sourceactions: " + dndActionsToString(dtde.getSourceActions()));
            System.out.println("Changed: Dropaction: " + dndActionsToString(dtde.getDropAction()));
            System.out.println("Changed: Decision: " + dndActionsToString(decideDropAction(dtde)));
            System.out.println("");
        }
        dtde.acceptDrag(decideDropAction(dtde));
    }

    /**
     * Clears the overlays when the drag leaves the panel; closestObject and insertBefore keep
     * their last values.
     */
    public void dragExit(DropTargetEvent dte) {
        caretLocation = null;
        dropTargetObject = null;
        repaint();
    }

    /**
     * Keeps the files whose names don't clash in target, and asks per clashing file unless an
     * earlier answer had "apply to all" ticked. Files already in the target's own directory pass
     * without asking. KEEPBOTH wraps the file under a unique name, SKIP drops it, and COPY keeps
     * it. For example, three clashing files with "don't replace" and apply-to-all on the first are
     * all skipped after one dialog. Any other dialog close throws OperationAbortedException.
     */
    private List<File> filterCollissionFiles(List<File> files, AlbumObject target) throws OperationAbortedException {
        CopyDecision copyDecision = CopyDecision.UNDECIDED;
        List<File> filtered = new ArrayList<File>();
        for (File f : files) {
            CopyDecision decision = CopyDecision.UNDECIDED;
            if (target.containsName(f.getName())) {
                if (!f.getParentFile().equals(target.getFile())) {
                    decision = copyDecision;
                    if (copyDecision == CopyDecision.UNDECIDED) {
                        JCopyWarningDialog confirmDialog = new JCopyWarningDialog(context.parent, Msg.get("add"), f);
                        confirmDialog.setVisible(true);

                        if (confirmDialog.buttonPressed == confirmDialog.replaceButton) {
                            decision = CopyDecision.COPY;
                        } else if (confirmDialog.buttonPressed == confirmDialog.dontReplaceButton) {
                            decision = CopyDecision.SKIP;
                        } else if (confirmDialog.buttonPressed == confirmDialog.keepBothButton) {
                            decision = CopyDecision.KEEPBOTH;
                        } else {
                            throw new OperationAbortedException();
                        }
                        if (confirmDialog.applyToAll.isSelected()) {
                            copyDecision = decision;
                        }
                    }
                }
            }
            if (decision == CopyDecision.KEEPBOTH) {
                filtered.add(new RenamedFile(target.getUniqueName(f.getName()), f));
            } else if (decision != CopyDecision.SKIP) {
                filtered.add(f);
            }
        }
        return filtered;
    }

    /**
     * Merges the new tags into the object's existing keyword set, so duplicates collapse. A write
     * failure is shown to the user and not passed on.
     */
    private void addKeywords(AlbumObject ao, Collection<String> kw) {
            Set<String> keywords = StringUtil.stringToSet(ao.getKeywords());
            keywords.addAll(kw);
            try {
                ao.setKeywords(StringUtil.setToString(keywords));
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        }
    
        /**
         * When the target is part of the selection, the tags go onto every selected object inside
         * one undo group with a wait cursor; otherwise only the target gets them. dropTargetObject
         * must be non-null, which drop checks. If the transfer data can't be read, the drop is
         * reported as failed and a RuntimeException is thrown.
         */
        private void handleTagsDropped(DropTargetDropEvent dtde) {
            UndoableGroupEdit groupEdit = null;
        try {
            Collection<String> newKeywords = (Collection<String>) dtde.getTransferable().getTransferData(TagsTransferable.tagsFlavor);

            if (dropTargetObject.isSelected()) {
                getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Add keyword to all selected
                groupEdit = new UndoableGroupEdit(Msg.get("ui.addKeywords"));
                UndoHandler.getInstance().undoableEditHappened(this, groupEdit);

                for (AlbumObject ao : getSelectedAlbumObjects()) {
                    addKeywords(ao, newKeywords);
                }
            } else {
                addKeywords(dropTargetObject.ao, newKeywords);
            }
            dtde.dropComplete(true);
                    } catch (UnsupportedFlavorException | IOException ex) {
            dtde.dropComplete(false);
            throw new RuntimeException(ex);
                    } finally {
            // The undo group is ended, the undo state updated and the cursor restored only when
            // the group was started, including after a failure.
            if (groupEdit != null) {
                groupEdit.end();
                UndoHandler.getInstance().update();
                getParent().setCursor(Cursor.getDefaultCursor());
                    }
                }
            }

    /**
     * Uses the adapter held by the context, so mouse handling on children is shared through it.
     */
    @Override
    protected MouseAdapter getMouseOnComponentAdapter() {
        return context.mouseOnComponentAdapter;
    }

    public void updateSourceActions(DropTargetDragEvent dtde) {
        sourceActions = getSourceActions(dtde);
    }

    /**
     * A file that fails to move is reported in a dialog and left out, so the result can be shorter
     * than the input.
     */
    private List<File> moveFiles(List<File> files, AlbumObject target) {
        List<File> movedFiles = new ArrayList<File>();
        for (File f : files) {
            File moved = new File(target.getFile(), f.getName());
            // Any existing file at the destination is replaced by the move. The returned list
            // holds only the destination paths of files that were moved.
            try {
                Files.move(f.toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                movedFiles.add(moved);
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(this, ex);
            }
        }
        return movedFiles;
    }
    
    /**
     * UNDECIDED doubles as "no clash" for a single file and "no stored answer" for the
     * apply-to-all choice.
     */
    private static enum CopyDecision {

        UNDECIDED, COPY, SKIP, KEEPBOTH
    }

    /**
     * Tag drops go to handleTagsDropped. Album objects are moved at once. External files are read
     * from the transferable, the drop is completed, and the add is deferred to a later
     * event-dispatch task. Structure listeners are told only on the immediate paths.
     */
    public void drop(DropTargetDropEvent dtde) {

        // Decided before the validity check; used for logging and for accepting tag drops.
        int dropAction = decideDropAction(dtde);

        MileNix.logger.log(Level.FINER, "Drop: {0}", dndActionsToString(dropAction));

        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            if (dtde.isDataFlavorSupported(TagsTransferable.tagsFlavor)) {
                if (dropTargetObject != null) {
                    dtde.acceptDrop(dropAction);
                    handleTagsDropped(dtde);
                } else {
                    dtde.rejectDrop();
                }
                dropTargetObject = null;
                repaint();
                return;
            }

            // With children present, a non-tag drop needs either a shown caret or a folder under
            // the pointer. An empty panel accepts drops anywhere.
            if ((getComponentCount() > 0 && caretLocation == null && !isDroppableFolder(dropTargetObject))) {
                dtde.rejectDrop();
                return;
            }

            // Cleared before processing so the caret is not painted after the drop.
            caretLocation = null;
            try {
                dtde.acceptDrop(decideDropAction(dtde));
                boolean reordered = false;
                if (dtde.isDataFlavorSupported(AlbumObject.albumObjectFlavor)) {
                    reordered = handleMileNixObjectDrop(dtde);
                    dropTargetObject = null;
                } else {
                    // null means no flavour yielded files or parsing failed, so the drop is
                    // reported as failed.
                    List<File> files = getFilesFromTransferable(dtde.getTransferable());
                    if (files == null) {
                        dtde.dropComplete(false);
                        return;
                    }
                    if (files.size() > 0) {
                        // The drop is completed before the files are added. The add runs later
                        // with overrideSourceActions set, so the single-source-action shortcut in
                        // decideDropAction does not apply. dropTargetObject is cleared only after
                        // handleFileAdd has used it.
                        dtde.dropComplete(true);
                        if (files.size() == 1) {
                            Tracer.getInstance().trace(files.get(0).isDirectory() ? "folder dropped" : "file dropped");
                        } else {
                            Tracer.getInstance().trace("files dropped", "fileCount:" + files.size());
                        }
                        SwingUtilities.invokeLater(() -> {
                            handleFileAdd(files, decideDropAction(dtde, true), false);
                            dropTargetObject = null;
                        });
                        // This early return skips the listener event and revalidation, but the
                        // finally block still clears draggedObjects.
                        return;
                    }
                }
                // Processing is finished
                dtde.dropComplete(true);

                // A reorder switches the folder to custom ordering and updates the ordering menus
                // to match.
                if (reordered) {
                    context.currentFolder.setOrdering(AlbumObject.Ordering.custom);
                    context.customOrderingAction.setSelected(true);
                    context.handleDisablingOfOrderingMenus();
                }
                // Reorders are reported as MoveEvent and other changes as StructureEvent, both
                // with the dragged objects.
                fireStructureChanged(reordered ? new MoveEvent(this, getDraggedObjects()) : new StructureEvent(this, getDraggedObjects(), null));
            } catch (IOException exc) {
                exc.printStackTrace(System.err);
                dtde.dropComplete(false);
            } finally {
                // Runs on every exit from the try block, so no drag state is kept after the drop.
                draggedObjects = null;
            }
        } else {
            dtde.rejectDrop();
        }
        // Revalidation lays out the moved or removed children.
        validate();
        repaint();
    }
    
    /**
     * Unmarks any earlier cut before marking the new one, so at most one set shows as cut. The
     * given list itself is stored, not a copy.
     */
    void initiateMove(List<MileNixObject> selectedObjects) {
        if (draggedObjects != null) {
            draggedObjects.forEach(jao -> jao.setCut(false));
        }
        draggedObjects = selectedObjects;
        selectedObjects.forEach(jao -> jao.setCut(true));
    }

    boolean isMoveInitiated() {
        return draggedObjects != null;
    }
    
    /**
     * Unmarks the cut objects and forgets them; safe to call when nothing is pending.
     */
    void resetMove() {
        if (draggedObjects != null) {
            draggedObjects.forEach(jao -> jao.setCut(false));
        }
        draggedObjects = null;
    }

    /**
     * Pastes cut objects at the current mouse pointer. dropTargetObject is cleared first, so a
     * paste never moves into a folder object, only reorders within the folder or moves into the
     * current folder. Passing a null event skips the file-list branch of handleMileNixObjectDrop.
     * A move must have been initiated, because the moved list is read from draggedObjects.
     */
    void completeMove() {
        dropTargetObject = null;
        
        // Converts screen coordinates into panel coordinates. For example, the pointer at
        // (500,400) with the panel at (100,50) on screen gives (400,350). The before/after side
        // uses the horizontal centre in every view.
        Point p = MouseInfo.getPointerInfo().getLocation();
        Point panelLoc = getLocationOnScreen();
        p.translate(-panelLoc.x, -panelLoc.y);
        MileNixObject jao = closestObject = getNearestObject(p);
        if (jao != null) {
            int center = jao.getX() + jao.getWidth() / 2;
            insertBefore = p.x < center;
        }

        boolean reordered = handleMileNixObjectDrop(null);

        try {
            // Processing is finished
            if (reordered) {
                context.currentFolder.setOrdering(AlbumObject.Ordering.custom);
                context.customOrderingAction.setSelected(true);
                context.handleDisablingOfOrderingMenus();
            }
            fireStructureChanged(reordered ? new MoveEvent(this, getDraggedObjects()) : new StructureEvent(this, getDraggedObjects(), null));
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        } finally {
            // Cut markers are cleared and the layout refreshed even if notifying listeners failed.
            resetMove();
            validate();
            repaint();
        }

    }
    
    /**
     * Moves the dragged album objects to the drop position, or adds dropped files
     * for copy and link drops. Returns true if objects were reordered within the current folder.
     */
    private boolean handleMileNixObjectDrop(DropTargetDropEvent dtde) {
        // A copy or link drop that also carries a file list is treated as adding files rather than
        // moving objects, and reports no reorder.
        if (dtde != null && (dtde.getDropAction() & (DnDConstants.ACTION_LINK | DnDConstants.ACTION_COPY)) != 0 && dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            try {
                List files = (List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                handleFileAdd(files, dtde.getDropAction(), true);
            } catch (UnsupportedFlavorException ex) {
                Logger.getLogger(JExplorerPanel.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(JExplorerPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            return false;
        }
        
        boolean reordered = false;
        Tracer.getInstance().trace("albumobjects move");
        List<MileNixObject> objectsToMove = getDraggedObjects();
        // All moves share one undo group, which try-with-resources closes on every exit, including
        // the early return.
        try (EditGroup editGroup = new EditGroup(Msg.get("edit.move"))) {
            if (isDroppableFolder(dropTargetObject)) {
                for (MileNixObject jao : objectsToMove) {
                    // Moving into a folder object removes each moved component from this view, and
                    // focus goes to the folder.
                    jao.ao.moveTo(dropTargetObject.ao);
                    remove(jao);
                }
                dropTargetObject.requestFocusInWindow();
            } else {
                for (MileNixObject jao : objectsToMove) {
                    // Dropping next to one of the moved objects changes nothing and reports no
                    // reorder.
                    if (jao == closestObject) {
                        return false;
                    }
                }

                // Only the first object's parent is checked, so the objects are expected to come
                // from one folder.
                if (context.currentFolder.equals(objectsToMove.get(0).ao.getParent())) {
                    // Reordering holds the container's tree lock so the component list is not
                    // changed while indices are computed.
                    synchronized (getTreeLock()) {
                        // Reposition
                        int insertIndex = findInsertIndex();
                        // Each move removes the object from its old slot, so when the target index
                        // is past that slot it is shifted down by one. For example, [A,B,C,D] with
                        // A dropped after C gives index 3, then 2 after the shift, so the order
                        // becomes [B,C,A,D]. Later objects follow in sequence.
                        for (MileNixObject jao : objectsToMove) {
                            int index = getComponentZOrder(jao);
                            if (insertIndex > index) {
                                insertIndex--;
                            }
                            setComponentZOrder(jao, insertIndex++);
                        }
                        reordered = true;
                    }
                } else {
                    // Add to current folder and place at insert position
                    int insertIndex = findInsertIndex();
                    for (MileNixObject jao : objectsToMove) {
                        jao.ao.moveTo(context.currentFolder);
                        add(jao, insertIndex++);
                    }
                }
            }
        } catch (IOException ex) {
            // The error dialog is shown on a later event-dispatch task rather than inside the drop
            // handling.
            SwingUtilities.invokeLater(() -> Debug.showFriendlyErrorDialog(JExplorerPanel.this, ex));
        }
        return reordered;
    }

    /**
     * Download folder for dropped web links, named "mileNix" under the JVM temp directory, created
     * if missing.
     */
    private static File getTempMileNixDir() {
        File tempDir = new File(System.getProperty("java.io.tmpdir"), "mileNix");
        tempDir.mkdirs();
        return tempDir;
    }

    /**
     * Tries, in order: an http or https URL in the plain string, which is downloaded to the temp
     * folder; a Java file list; a text/uri-list; then whitespace-separated URLs in the plain
     * string. Returns null when none applies or reading fails.
     */
    private static List<File> getFilesFromTransferable(Transferable t) {
        t.getTransferDataFlavors();

        try {
            // Building this flavour can throw ClassNotFoundException, which is caught below
            // together with the other failures.
            DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");

            // First check if we have a web-url
            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String url = (String) t.getTransferData(DataFlavor.stringFlavor);
                try {
                    URL u = new URL(url);
                    // Other protocols, such as file URLs, fall through to the later flavours.
                    if ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) {
                        File tempDir = getTempMileNixDir();
                        WebLocation wl = new WebLocation(new URL(url));
                        File dest = new File(tempDir, wl.getFileName());
                        wl.writeToFile(dest);
                        List<File> files = new ArrayList<File>();
                        files.add(dest);
                        return files;
                    }
                } catch (MalformedURLException ex) {
                    // Ok; this was no url
                }
            }

            // Must be checked before the uri-list flavor
            try {
                // A failing file-list read is ignored so the URI and string flavours still get a
                // chance.
                if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    return (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                }
            } catch (InvalidDnDOperationException ex) {
                // ignore and try the other flavors
            }

            if (t.isDataFlavorSupported(uriListFlavor)) {
                // Lines are split on CRLF, and each is passed through IO.urlEncode and then turned
                // into a File through a URI.
                String urls = (String) t.getTransferData(uriListFlavor);
                List<File> files = new LinkedList<File>();
                for (String u : urls.split("\r\n")) {
                    files.add(new File(new URI(IO.urlEncode(u))));
                }
                return files;
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                String urls = (String) t.getTransferData(DataFlavor.stringFlavor);
                // Escape spaces before parsing as urls, then unescape
                urls = urls.replace(" ", "%20");
                List<File> files = new LinkedList<File>();
                // Because spaces were escaped first, only tabs and line breaks separate entries.
                // For example, "file:/tmp/my pic.jpg" becomes one token whose path decodes back to
                // "/tmp/my pic.jpg". A token that is not a URL throws, which makes the whole
                // result null.
                for (StringTokenizer tokens = new StringTokenizer(urls); tokens.hasMoreTokens();) {
                    String urlString = tokens.nextToken();
                    URL url = new URL(urlString);
                    files.add(new File(URLDecoder.decode(url.getFile(), "UTF-8")));
                }
                return files;
            }
        } catch (UnsupportedFlavorException | IOException | ClassNotFoundException | URISyntaxException ex) {
            ex.printStackTrace();
        }
        // Returns null when no supported flavor gave files or parsing failed. drop() then
        // reports the drop as failed.
        return null;
    }

    /**
     * Removes unsupported files.
     *
     * @param files The file list before filtering
     * @return The file list after filtering
     */
    private List<File> filterSupportedFiles(List<File> files) {
        List<File> filtered = new ArrayList<File>();
        for (File f : files) {
            if (FileFilters.isFileSupported(f) || FileFilters.hasIcon(f)) {
                filtered.add(f);
            }
        }
        return filtered;
    }

    /**
     * Uses the configured add method's action with no explicit selection, so the ASK method still
     * shows its dialog.
     */
    public boolean handleFileAdd(List<File> files) {
        return handleFileAdd(files, Config.getConfig().getFileAddMethod().getAction(), false);
    }

    /**
     * Returns true when the files were handled elsewhere (special types, deferred project
     * creation) or the user cancelled. Returns false after a normal add or a failure.
     * qualifiersDown is true when the requested action differs from the configured default, which
     * suppresses the ASK dialog. The list must hold at least one file, since its first entry is
     * read.
     */
    public boolean handleFileAdd(List<File> files, int dropAction, boolean dropActionSelected) {
        try {
            boolean qualifiersDown = (dropAction != Config.getConfig().getFileAddMethod().getAction());

            // Files from the root of drive C: are refused with a message.
            if (files.size() > 0 && "C:\\".equals(files.get(0).getAbsolutePath())) {
                JOptionPane.showMessageDialog(context.parent, "You can't currently copy files from this device to mileNix.\nPlease copy them to a local hard disk first", Msg.get("ui.copy"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Unless a single folder or imported files are dropped, moving is replaced by the default action
            File firstFile = files.get(0);
            // For example, three files dropped with MOVE from an ordinary folder get the
            // configured default action instead, while a single dropped folder or files from the
            // import directory keep MOVE.
            if ((files.size() != 1 || !firstFile.isDirectory()) && !firstFile.getParentFile().equals(IO.IMPORT_DIR) && dropAction == DnDConstants.ACTION_MOVE) {
                dropAction = Config.getConfig().getFileAddMethod().getAction();
            }

            // Project, skin and plugin files are handled completely by handleSpecialFileTypes.
            if (handleSpecialFileTypes(files, dropAction)) {
                return true;
            }

            if (files.size() == 1 && files.get(0).getName().endsWith(".webloc")) {
                // Webloc files are always copied
                dropAction = Config.FileAddMethod.COPY.getAction();
            } else {
                // Normal file handling
                if (!dropActionSelected && !qualifiersDown && Config.getConfig().getFileAddMethod() == Config.FileAddMethod.ASK) {
                    dropAction = JFileAddBehaviorDialogs.showDialog(context.parent, files);
                    if (dropAction == -1) {
                        // Cancel this operation
                        repaint();
                        return true;
                    }
                }
            }

            // Without a loaded project, handling is deferred to project creation or loading, and
            // nothing is added here.
            if (needsDelayedProcessing(files, dropAction)) {
                return true;
            }
            context.setExplorerView();

            if (context.currentFolder == null) {
                context.currentFolder = context.rootFolder;
            }

            // Ok, this is the final target for the drop operation
            AlbumObject target = isDroppableFolder(dropTargetObject) ? dropTargetObject.ao : context.currentFolder;

            // Unsupported files are removed before the clash check, so no dialog is shown for
            // files that would be dropped anyway.
            files = filterSupportedFiles(files);

            // Now, filter out any collission names (which leads to file overwrite later on)
            files = filterCollissionFiles(files, target);
            for (File f : files) {
                new File(target.getFile(), f.getName());
                AlbumObject child;
                // Existing children with a remaining file's name are deleted first, so copy, move
                // or link does not collide with them.
                child = target.getChild(f.getName());
                //Delete existing dest before copy/move/hardlink
                if (child != null) {
                    child.delete();
                }
            }
            if (dropAction == DnDConstants.ACTION_COPY) {
                FileCopier fc = new FileCopier(context.parent);
                fc.setAllowDuplicates(true);
                // Thumbnail refresh is paused during the copy; the finally block turns it back on.
                context.renderThread.setEnableRefresh(false);
                // The list is replaced by what the copier returns, so later steps create objects
                // for the copied files.
                files = fc.copyFiles(files, target);
            }
            if (dropAction == DnDConstants.ACTION_MOVE) {
                files = moveFiles(files, target);
            }

            // Create Albumobjects
            AlbumObjectFactory factory = MileNixContext.getInstance().getAlbumObjectfactory();
            // Insertion order follows the drop order, and equal album objects are added once.
            Set<AlbumObject> toAdd = new LinkedHashSet<AlbumObject>();
            LinkTreeBuilder linkTreeBuilder = new LinkTreeBuilder(this);
            for (File f : files) {
                AlbumObject ao;
                if (dropAction == DnDConstants.ACTION_LINK) {
                    LinkTreeBuilder.LinkDecision linkDecision = LinkTreeBuilder.LinkDecision.UNDECIDED;
                    
                    if (f.isDirectory()) {
                        // Linking a folder needs a decision. UNDECIDED stops processing the
                        // remaining files, though objects already built are still added.
                        linkDecision = linkTreeBuilder.getLinkDecision();
                        if (linkDecision == LinkTreeBuilder.LinkDecision.UNDECIDED) {
                            break;
                        }
                    }
                    // MIRROR_CONTENT builds a mirrored tree in the target. Otherwise a single link
                    // file, under a unique name, points at the original.
                    if (f.isDirectory() && linkDecision == LinkTreeBuilder.LinkDecision.MIRROR_CONTENT) {
                        context.renderThread.setEnableRefresh(false);
                        ao = linkTreeBuilder.mirrorContent(f, target);
                    } else {
                        LinkFile link = new LinkFile(target.getFile(), target.getUniqueName(f.getName()), f);
                        ao = factory.createInstance(link, target);
                    }
                } else {
                    ao = factory.createInstance(f, target);
                }
                toAdd.add(ao);
            }
            
            // Waits for any mirroring work before the new objects are inserted.
            linkTreeBuilder.awaitCompletion();

            // Try to insert
            if (isDroppableFolder(dropTargetObject)) {
                try {
                    dropTargetObject.ao.add(toAdd);
                    // After a drop into a folder, the folder object (closestObject) is selected
                    // and focused rather than the new files.
                    selectionModel.selectSingle(closestObject);
                    selectionModel.setFocusedObject(closestObject);
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(context, ex);
                }
            } else {
                try {
                    // With a known neighbour, the new objects go at the computed index; otherwise
                    // they are appended.
                    if (closestObject != null) {
                        target.add(findInsertIndex(), toAdd);
                    } else {
                        target.add(toAdd);
                    }
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(context, ex);
                }
                context.refreshView();
                context.refreshCurrentNode();
                // Select the new files
                selectionModel.selectMatching(toAdd);
                if (!toAdd.isEmpty()) {
                    selectionModel.setFocusedObject(getMileNixObject(toAdd.iterator().next()));
                }

                if (context.parent.actions.makeAction.isEnabled()) {
                    TipOfTheDay.showSpeechBubble(context.parent.mainSettingsPanel.makeAlbumButton, new Hour(3), Msg.get("tip.makeAlbum", Msg.get("ui.makeAlbum")), 8);
                }
            }
        } catch (OperationAbortedException ex) {
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        } finally {
            // Render refresh is enabled again on every path through the try block, including the
            // early returns.
            context.renderThread.setEnableRefresh(true);
        }
        return false;
    }
    
    /**
     * Only the first file is examined. A .jap file, or a folder holding the settings file while no
     * project is loaded, goes to project loading or creation. .jaskin installs a skin and .jaext
     * installs a plugin. A true result tells the caller to stop.
     */
    private boolean handleSpecialFileTypes(List<File> files, int dropAction) {
        if (files.size() > 0) {
            File file = files.get(0);
            String fileName = file.getName();
            if (fileName.endsWith(".jap")) {
                createOrLoadProject(files, dropAction);
                return true;
            } else if (!context.isProjectLoaded() && new File(file, "milenix-settings.jap").exists()) {
                createOrLoadProject(files, dropAction);
                return true;
            } else if (fileName.endsWith(".jaskin")) {
                new SkinManager().installSkin(file);
                return true;
            } else if (fileName.endsWith(".jaext")) {
                PluginManager.installPlugin(file);
                return true;
            }
        }
        return false;
    }

    /**
     * Position of closestObject in the component list, plus one when inserting after it. For
     * example, with five children and the closest at index 2 with insertBefore false, it gives 3.
     * Without a closest child it gives the count, here 5, meaning append.
     */
    int findInsertIndex() {
        int insertIndex = -1;
        Component[] comps = getComponents();
        if (closestObject != null) {
            for (int i = 0; i < comps.length; i++) {
                if (comps[i] == closestObject) {
                    insertIndex = i;
                    if (!insertBefore) {
                        insertIndex++;
                    }
                    break;
                }
            }
        }
        if (insertIndex < 0) {
            insertIndex = comps.length;
        }
        return insertIndex;
    }

    /**
     * A drag counts as valid when any offered flavour is a file list, album objects or a plain
     * string.
     */
    boolean isValidDragDrop(int dropAction, DataFlavor[] flavors) {
        for (DataFlavor dropFlavor : flavors) {
            if (MileNix.logger.isLoggable(Level.FINEST)) {
                System.out.println("Flavor: " + dropFlavor);
            }
            if (dropFlavor.equals(DataFlavor.javaFileListFlavor)
                    || dropFlavor.equals(AlbumObject.albumObjectFlavor)
                    || dropFlavor.equals(DataFlavor.stringFlavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * null when no drag or cut is pending.
     */
    public List<MileNixObject> getDraggedObjects() {
        return draggedObjects;
    }

    /**
     * Any unlisted action gets the move cursor.
     */
    private static Cursor getCursorFromAction(int action) {
        switch (action) {
            case DnDConstants.ACTION_COPY:
                return DragSource.DefaultCopyDrop;
            case DnDConstants.ACTION_MOVE:
                return DragSource.DefaultMoveDrop;
            case DnDConstants.ACTION_LINK:
                return DragSource.DefaultLinkDrop;
            default:
                return DragSource.DefaultMoveDrop;
        }
    }

    /**
     * Paints the given objects into one image sized to their combined bounds, each at its place
     * relative to the top-left object. For example, objects at (10,20) and (150,20), both 100x80,
     * give a 240x80 image. On Windows it is painted opaque over the transparent background, and
     * elsewhere at half opacity. An empty stream gives a 1x1 transparent image.
     */
    private static BufferedImage renderToImage(Stream<MileNixObject> stream) {
        List<MileNixObject> components = stream.collect(Collectors.toList());
        if (components.isEmpty()) {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }

        int minX = components.stream().mapToInt(Component::getX).min().orElse(0);
        int minY = components.stream().mapToInt(Component::getY).min().orElse(0);
        int maxX = components.stream().mapToInt(c -> c.getX() + c.getWidth()).max().orElse(0);
        int maxY = components.stream().mapToInt(c -> c.getY() + c.getHeight()).max().orElse(0);

        int width = maxX - minX;
        int height = maxY - minY;

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (Platform.isWindows()) {
            g.setComposite(AlphaComposite.SrcOver);
        } else {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
        }
        g.setBackground(new Color(0, 0, 0, 0));
        g.clearRect(0, 0, width, height);

        g.translate(-minX, -minY);
        for (MileNixObject comp : components) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(comp.getX(), comp.getY());
            comp.paintDragImage(g2);
            g2.dispose();
        }
        g.dispose();
        return image;
    }

    /**
     * On macOS the offset is the image origin relative to the cursor; elsewhere it is the cursor
     * relative to the image origin. For example, a top-left at (10,20) and the cursor at (60,50)
     * give (-50,-30) on macOS and (50,30) elsewhere.
     */
    private static Point computeDragImageOffset(List<MileNixObject> objects, Point cursorInPanelCoords) {
        if (objects.isEmpty()) return new Point(0, 0);
        
        int minX = objects.stream().mapToInt(Component::getX).min().orElse(0);
        int minY = objects.stream().mapToInt(Component::getY).min().orElse(0);
        
        if (Platform.isMac()) {
            return new Point(minX - cursorInPanelCoords.x, minY - cursorInPanelCoords.y);
        } else {
            return new Point(cursorInPanelCoords.x - minX, cursorInPanelCoords.y - minY);
        }
    }

    /**
     * Pairs a drag image with the offset to pass to startDrag.
     */
    private static class DragImageResult {
        public Image image;
        public Point offset;

        public DragImageResult(Image image, Point offset) {
            this.image = image;
            this.offset = offset;
        }
    }
    /**
     * On Windows with a HiDPI scale other than 1, the image and offset are scaled together so the
     * cursor stays on the same spot. For example, scale 1.5 turns a 240x80 image into 360x120 and
     * an offset of (50,30) into (75,45).
     */
    public static DragImageResult prepareDragImageAndOffset(List<MileNixObject> objects, Point cursorInPanelCoords, Component panel) {
        BufferedImage image = renderToImage(objects.stream());
        Point offset = computeDragImageOffset(objects, cursorInPanelCoords);
        if (!Platform.isWindows()) {
            // On Mac/Linux, just return as is
            return new DragImageResult(image, offset);
        }
        // On Windows, scale the image and offset for HiDPI
        double scale = GraphicsUtilities.getHiDPIScale(panel);
        if (scale == 1.0) {
            return new DragImageResult(image, offset);
        }
        int scaledWidth = (int) Math.round(image.getWidth() * scale);
        int scaledHeight = (int) Math.round(image.getHeight() * scale);
        BufferedImage scaledImage = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = scaledImage.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.scale(scale, scale);
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        // Also scale the offset
        Point scaledOffset = new Point(
            (int) Math.round(offset.x * scale),
            (int) Math.round(offset.y * scale)
        );
        return new DragImageResult(scaledImage, scaledOffset);
    }

    /**
     * Clears any pending cut, builds the drag image from the selected objects, and starts the drag
     * with their album objects as the transferable. Only macOS passes an explicit cursor for the
     * action. If starting fails, it is tried once more without one. The selection is then stored
     * as the dragged objects for dragOver and drop.
     */
    public void dragGestureRecognized(DragGestureEvent event) {
        resetMove();
        renderToImage(objects().filter(jao -> jao.isSelected()));
        // The drag origin is in the gesture component's coordinates, so it is converted into this
        // panel's before the offset is computed.
        Point cursorInPanelCoords = SwingUtilities.convertPoint(event.getComponent(), event.getDragOrigin(), this);
        JExplorerPanel.DragImageResult di = JExplorerPanel.prepareDragImageAndOffset(objects().filter(jao -> jao.isSelected()).collect(Collectors.toList()), cursorInPanelCoords, this);
        try {
            if (Platform.isMac()) {
                event.startDrag(getCursorFromAction(event.getDragAction()), di.image, di.offset, new AlbumObjectTransferable(listSelectedAlbumObjects()), null);
            } else {
                event.startDrag(null, di.image, di.offset, new AlbumObjectTransferable(listSelectedAlbumObjects()), null);
            }
        } catch (Exception ex) {
            // Retry without a drag cursor
            event.startDrag(null, di.image, di.offset, new AlbumObjectTransferable(listSelectedAlbumObjects()), null);
        }
        draggedObjects = selectionModel.getSelectedObjects();
    }

    /**
     * Keeps the selection model in step when a selected child is removed. Every child is assumed
     * to be a MileNixObject.
     */
    @Override
    public void remove(Component comp) {
        super.remove(comp);
        MileNixObject jao = (MileNixObject) comp;
        if (jao.isSelected()) {
            selectionModel.objectSelected(jao, false);
        }
    }

    @Override
    public void removeAll() {
        // All selection is dropped along with the children.
        super.removeAll();
        selectionModel.deselectAll();
    }

    /**
     * Removes a structure listener from this event source.
     *
     * @param l The structure listener to remove.
     * @see #addStructureListener
     */
    public synchronized void removeStructureListener(StructureListener l) {
        if (structureListeners != null && structureListeners.contains(l)) {
            @SuppressWarnings("unchecked")
            ArrayList<StructureListener> listeners = new ArrayList<StructureListener>(structureListeners);
            listeners.remove(l);
            structureListeners = listeners;
        }
    }

    /**
     * Adds a structure listener to this event source. If this listener has
     * already been added, does nothing.
     *
     * @param l The structure listener to add.
     * @see #removeStructureListener
     */
    public synchronized void addStructureListener(StructureListener l) {
        // A fresh copy is made even when the listener is already present; it is only stored when
        // the listener is new.
        ArrayList<StructureListener> listeners = (structureListeners == null ? new ArrayList<StructureListener>(2) : new ArrayList<StructureListener>(structureListeners));

        // add the listener if it's not already registered
        if (!listeners.contains(l)) {
            listeners.add(l);
            structureListeners = listeners;
        }
    }

    /**
     * Listeners are called on the calling thread in registration order, over the list current at
     * the start of the loop.
     */
    void fireStructureChanged(StructureEvent e) {
        if (structureListeners != null) {
            for (StructureListener listener : structureListeners) {
                listener.structureChanged(e);
            }
        }
    }

    /**
     * With no project loaded, schedules project creation or loading on a later event-dispatch task
     * and reports the files as handled.
     */
    private boolean needsDelayedProcessing(List files, final int dropAction) {
        if (isProjectLoaded()) {
            return false;
        }
        SwingUtilities.invokeLater(() -> createOrLoadProject(files, dropAction));
        return true;
    }

    /**
     * A single folder that has a settings file loads that project. A single folder moved in
     * becomes the project folder itself. Any other single folder offers a new project with its
     * supported contents. A single .jap loads it, and other files offer a new project with the
     * supported ones.
     */
    private void createOrLoadProject(List<File> files, int dropAction) {
        if (files.size() == 1) {
            File file = files.get(0);
            if (file.isDirectory()) {
                File projectFile = new File(file, "milenix-settings.jap");
                if (projectFile.exists()) {
                    context.parent.loadProject(projectFile);
                } else if (dropAction == DnDConstants.ACTION_MOVE) {
                    context.parent.initProject(file);
                } else {
                    showNewProjectDialog(filterSupportedFiles(Arrays.asList(file.listFiles())), dropAction);
                }
            } else if (file.getName().endsWith(".jap")) {
                context.parent.loadProject(file);
            } else {
                showNewProjectDialog(filterSupportedFiles(files), dropAction);
            }
        } else {
            showNewProjectDialog(filterSupportedFiles(files), dropAction);
        }
    }

    /**
     * Pre-fills the new project dialog with a suggested album name and the files with the action
     * to apply to them.
     */
    private void showNewProjectDialog(List files, int dropAction) {
        JNewProjectDialog newProjectDialog = new JNewProjectDialog(context.parent);
        String albumNameSuggestion = findAlbumNameSuggestion(files);
        newProjectDialog.setAlbumName(albumNameSuggestion);
        newProjectDialog.setFiles(files, dropAction);
        context.parent.show(newProjectDialog);
    }

    /**
     * Suggests the parent folder name shared by all files, or the default name when they differ.
     * For example, Rome/a.jpg and Rome/b.jpg give "Rome", and adding Paris/c.jpg gives the
     * default. An empty list gives null.
     */
    private String findAlbumNameSuggestion(List files) {
        String parentNameForAllFiles = null;
        Iterator iter = files.iterator();
        while (iter.hasNext()) {
            File file = (File) iter.next();
            String parentNameOfCurrentFile = file.getParentFile().getName();
            if (parentNameForAllFiles == null) {
                parentNameForAllFiles = parentNameOfCurrentFile;
            } else if (!parentNameForAllFiles.equals(parentNameOfCurrentFile)) {
                return Msg.get("newproject.defaultName");
            }
        }
        return parentNameForAllFiles;
    }
}
