/*
 * Runs the edit mode for one album object at a time. It shows the object either as a zoomable
 * image or as a plain or custom panel, with comment and property panels alongside,
 * previous/next/return buttons and video sliders laid over the image. setAO is the single entry
 * for switching objects: it saves pending edits, rewires listeners, informs sub-panels and
 * listeners, and then refreshUI and updateImage rebuild the display. Image filters run through a
 * FilterManager: useFilter locks browsing and routes mouse input to the active filter, and
 * filterMenuClosed unlocks everything and redraws from the stored filter list. The current object,
 * custom UI and active filter are shared state that these steps keep consistent.
 */
package se.dradedex.explorer;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.imageio.ImageIO;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import net.milenix.component.JImageComponent;
import net.milenix.component.JZoomControlPanel;
import net.milenix.component.JZoomScrollPane;
import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.FilterManagerFriend;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.views.View;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.Hour;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JFadePanel;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JLineSplitPane;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.WaitCursor;
import se.dradedex.component.slider.RangeSlider;
import se.dradedex.component.slider.SliderInfo;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.EditListener2;
import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.EvaluationException;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.JPhotoSphereSettingsPanel;
import se.dradedex.milenix.JRawSettingsPanel;
import se.dradedex.milenix.JWebLocationEditPanel;
import se.dradedex.milenix.MediaPlayerProcessor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.ScriptEnvironment;
import se.dradedex.milenix.TimeCode;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.VideoProcessor;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.WebLocation;
import se.dradedex.milenix.event.ImageListener;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.AliasAction;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.IdleExecutor;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.MenuAction;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Edit panel that also acts as the FilterManager's callback partner (scaling, setting and closing
 * images) and as a property listener on the edited object and the image scroll pane.
 */
public class JEditPanel extends JPanel implements EditPanel, FilterManagerFriend, PropertyChangeListener {

    public static final String NAME = "editPanel";

    /**
     * The filter list position counts the filters that are currently applied, so the filter to
     * undo is the one just before it. For example, with filters [A, B, C] and position 2, the text
     * is the undo message followed by B's short name. With no list or position 0, only the plain
     * message is returned.
     */
    private String getUndoText() {
        FilterList fl = filterManager.getFilterList();
        if (fl != null) {
            int pos = fl.getPosition() - 1;
            if (pos >= 0) {
                return Msg.get("edit.undo") + " " + fl.getFilters().get(pos).getProperties().getShortName();
            }
        }
        return Msg.get("edit.undo");
    }

    /**
     * The filter at the position itself is the next one to redo. With filters [A, B, C] and
     * position 2, C's short name is appended. When the position equals the list size, nothing is
     * left to redo and only the plain message is returned.
     */
    private String getRedoText() {
        FilterList fl = filterManager.getFilterList();
        if (fl != null) {
            int pos = fl.getPosition();
            if (pos < fl.getFilters().size()) {
                return Msg.get("edit.redo") + " " + fl.getFilters().get(pos).getProperties().getShortName();
            }
        }
        return Msg.get("edit.redo");
    }

    /**
     * Alias of the context's record-audio action with its own tooltip; updateAudioClipIndicator
     * swaps its icon depending on whether the current object has an audio attachment.
     */
    Action audioClipAction;

    private void initToolBar() {
        // audioClipAction has to be created here, before it is added to the toolbar further down.
        audioClipAction = new AliasAction(context.recordAudioClipAction) {
            {
                putValue(Action.SHORT_DESCRIPTION, Msg.get("ui.audioClip"));
            }
        };
        toolBar.addGroup(
                context.excludeSelectedAction,
                context.rotateLeftAction,
                context.rotateRightAction,
                context.flipAction
        );
        toolBar.addSeparator();
        toolBar.addGroup(toolActions.toolActions);
        effectsButton.addActions(toolActions.effectActions);
        toolBar.add(effectsButton);
        toolBar.add(audioClipAction);
        // The undo and redo buttons compute their tooltips on each hover, so the text follows the
        // filter list position at that moment instead of a value fixed at construction.
        toolBar.addFirst(new JToolBarButton(toolActions.undoAction, false) {
            @Override
            public String getToolTipText(MouseEvent event) {
                return getUndoText();
            };
        });
        toolBar.addLast(new JToolBarButton(toolActions.redoAction, false) {
            @Override
            public String getToolTipText(MouseEvent event) {
                return getRedoText();
            }
        });
    }

    /**
     * Receives events both from the current album object (registered in setAO) and from
     * imageScrollPane (registered in init). Only the two property names below are acted on.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("included".equals(evt.getPropertyName())) {
            // A repaint is enough here, because imageScrollPane draws the exclude icon from
            // ao.isIncluded() on every paint.
            imageScrollPane.repaint();
        }
        if ("properties".equals(evt.getPropertyName())) {
            updateAudioClipIndicator();
        }
    }

    /**
     * Uses the "present" note icon when the current object has an audio attachment, and the plain
     * icon when there is none or no object at all.
     */
    private void updateAudioClipIndicator() {
        if (ao != null && ao.getAttachments().isPresent(Attachments.Type.AUDIO)) {
            audioClipAction.putValue(Action.SMALL_ICON, Icons.get("music-note-present"));
        } else {
            audioClipAction.putValue(Action.SMALL_ICON, Icons.get("music-note"));
        }
    }
    /**
     * Initialize the menus for this panel
     *
     * @param editMenu
     * @param toolMenu
     * @param filtersMenu
     */
    public void initMenus(JMenu editMenu, JMenu toolMenu, JMenu filtersMenu) {
        // Undo and redo names are refreshed each time the Edit menu opens, so the menu shows the
        // filter that would actually be undone or redone.
        editMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                toolActions.undoAction.putValue(AbstractAction.NAME, getUndoText());
                toolActions.redoAction.putValue(AbstractAction.NAME, getRedoText());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        // The menu entries wrap the same action objects that the toolbar uses, so enabling or
        // disabling an action affects both places.
        editMenu.add(new MenuAction(toolActions.undoAction));
        editMenu.add(new MenuAction(toolActions.redoAction));
        editMenu.addSeparator();
        editMenu.add(new MenuAction(context.excludeSelectedAction));
        toolMenu.add(new MenuAction(context.rotateLeftAction));
        toolMenu.add(new MenuAction(context.rotateRightAction));
        toolMenu.add(new MenuAction(context.flipAction));
        for (Action a : toolActions.toolActions) {
            toolMenu.add(new MenuAction(a));
        }
        for (Action a : toolActions.effectActions) {
            filtersMenu.add(new MenuAction(a));
        }
    }

    /**
     * Label with a background at alpha 128 of 255, taken from its default background colour; used
     * for the end labels of the video sliders so they stay readable over the image.
     */
    private static class JGlassLabel extends JLabel {

        public JGlassLabel(String string) {
            super(string);
            setOpaque(true);
            Color bg = getBackground();
            setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128));
        }
    }
    /**
     * Owning explorer; the constructor registers this panel as its editor before building the UI.
     */
    final MileNixExplorer context;

    /**
     * Any exception thrown by init is only printed, so a failure there leaves the panel partly
     * built rather than failing construction.
     */
    public JEditPanel(MileNixExplorer context) {
        this.context = context;
        context.editor = this;
        try {
            init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Page up/down and the arrow keys are all bound to previous/next in init, escape leaves edit
     * mode, and the static space stroke triggers the context's review mode.
     */
    final KeyStroke pgUp = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
    final KeyStroke pgDown = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
    final KeyStroke up = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
    final KeyStroke down = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    final KeyStroke left = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
    final KeyStroke right = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
    final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    static final KeyStroke space = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0);
    /**
     * Object being edited; null when nothing is open. Changed only through setAO.
     */
    AlbumObject ao;
    ControlPanel metaPanel = new ControlPanel();
    JCleanToolBar toolBar = new JCleanToolBar();
    JPanel centerPanel = new JPanel();
    /**
     * Set to true while the image provider installed in init is loading, and reset in its finally
     * block.
     */
    private BooleanProperty imageLoading = new SimpleBooleanProperty();

    @Override
    public BooleanExpression imageLoadingProperty() {
        return imageLoading;
    }
    /**
     * Icon drawn centred over the image whenever the current object is excluded.
     */
    private static final Icon excludeIcon = Icons.get("exclude-64", 64);
    /**
     * paintChildren is overridden so the icon is painted after, and therefore above, the image.
     * For a pane 800 wide, the 64-pixel icon is drawn at x = (800 - 64) / 2 = 368.
     */
    JZoomScrollPane imageScrollPane = new JZoomScrollPane() {
        @Override
        protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            if (ao != null && !ao.isIncluded()) {
                Dimension dim = new Dimension(excludeIcon.getIconWidth(), excludeIcon.getIconHeight());
                excludeIcon.paintIcon(this, g, (getWidth() - dim.width) / 2, (getHeight() - dim.height) / 2);
            }
        }

    };
    /**
     * Image component owned by imageScrollPane; assigned in init.
     */
    JImageComponent imageComp;
    JScrollPane basicScrollPane = new JScrollPane();
    JBackgroundPanel basicPanel = new JBackgroundPanel();
    /**
     * Component built for web locations, views or scripted web pages. It is removed and set to
     * null at the start of every updateImage call, and setAO passes the new object to it if it is
     * an EditListener.
     */
    JComponent customUI;
    /**
     * Overlay holding the navigation buttons, the sliders and the zoom controls. It is shown on
     * mouse entry only while no filter UI is open.
     */
    JFadePanel glassPanel = new JFadePanel();
    JProgressSpinner progressSpinner = new JProgressSpinner(36);
    ImageToolActions toolActions = new ImageToolActions(this);
    /**
     * Created with this panel as its friend, so the manager calls back scaleImage, setImage and
     * filterMenuClosed.
     */
    FilterManager filterManager = new FilterManager(this);
    /**
     * Non-null only while a filter is active. mouseConverter forwards events only in that state.
     */
    MileNixImageFilter currentFilter;
    JPanel filterUIContainer = new JPanel(new BorderLayout());
    JCollapsiblePanel filterUITab = new JCollapsiblePanel();
    /**
     * Controls of the active filter (centre) and of the filter manager (south) inside
     * filterUIContainer; both are null when no filter is open.
     */
    JPanel filterUI, filterManagerControls;
    JCommentPanel commentPanel = new JCommentPanel(this);
    JPanel rightPanel = new JScrollablePanel(new BorderLayout());
    JPropertyPanel propertyPanel = new JPropertyPanel(this);
    JSplitPane hSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    MediaPlayerProcessor mediaPlayerProcessor = new MediaPlayerProcessor();
    private List<ImageListener> imageListeners = new ArrayList<>();
    @Text("ui.effectsPanel")
    JMenuButton effectsButton = new JMenuButton();

    /**
     * Saves the comment and the properties before moving, so edits to the current object are kept.
     * It then preloads the object before the destination into the cache. At the first object the
     * saves still happen, but nothing moves.
     */
    @ToolTipText("edit.previousImageToolTip")
    public Action previousImageAction = new AbstractAction() {

        {
            putValue(AbstractAction.ACCELERATOR_KEY, pgUp);
            putValue(AbstractAction.SMALL_ICON, Icons.get("previous-30", 30));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Normal operation, update comment and properties
            commentPanel.save();
            propertyPanel.save();
            MileNixObject dest = getPreviousComponent();
            if (dest != null) {
                moveTo(dest.ao);
                MileNixObject previous = getPreviousComponent(dest.ao);
                context.imageCache.preload(previous != null ? previous.ao : null);
            }
        }
    };

    /**
     * Mirrors previousImageAction: it saves, moves forward and preloads the object after the
     * destination.
     */
    @ToolTipText("edit.nextImageToolTip")
    public Action nextImageAction = new AbstractAction() {

        {
            putValue(AbstractAction.ACCELERATOR_KEY, pgDown);
            putValue(AbstractAction.SMALL_ICON, Icons.get("next-30", 30));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Normal operation, update comment and properties
            commentPanel.save();
            propertyPanel.save();
            MileNixObject dest = getNextComponent();
            if (dest != null) {
                moveTo(dest.ao);
                MileNixObject next = getNextComponent(dest.ao);
                context.imageCache.preload(next != null ? next.ao : null);
            }
        }
    };

    /**
     * Returns to the explorer view and schedules a tip bubble on the make-album button. It is
     * disabled while a filter is active.
     */
    @ToolTipText("edit.leaveTooltip")
    Action cancelAction = new AbstractAction() {

        {
            putValue(AbstractAction.SMALL_ICON, Icons.get("index-30", 30));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            context.setExplorerView();
            TipOfTheDay.showSpeechBubble(context.parent.mainSettingsPanel.makeAlbumButton,
                    new Hour(3), Msg.get("tip.updateChanges", Msg.get("ui.makeAlbum")), 8);
        }
    };
    /**
     * The glass buttons are built on the browse and cancel actions, so they follow those actions'
     * enabled state.
     */
    JGlassButton previousButton = new JGlassButton(previousImageAction);
    JGlassButton nextButton = new JGlassButton(nextImageAction);
    JGlassButton returnButton = new JGlassButton(cancelAction);

    /**
     * Value in milliseconds of the video frame chosen as thumbnail; its range and listener are set
     * in refreshUI.
     */
    @ToolTipText("edit.chooseThumbnailToolTip")
    JSlider timeSlider = new JSlider();
    /**
     * Lower and upper values are the clip start and end in milliseconds; its range and listener
     * are set in refreshUI.
     */
    @ToolTipText("edit.trimVideoToolTip")
    RangeSlider clipSlider = new RangeSlider();
    /**
     * Image info of the last object with a displayable image; setAO does not clear it for objects
     * without one.
     */
    FileFilters.BasicImageInfo imageInfo;
    /**
     * Snapshot of the RAW settings taken when a RAW object is opened. setAO compares it with the
     * object's settings when leaving that object.
     */
    RAWImageReadParam lastRAWsettings;

    @Override
    public void reload() {
        // Asks the image component to reload at the dimension held by the image cache; the image
        // provider set in init does the loading.
        imageComp.scheduleReload(context.imageCache.imageDim);
    }

    /**
     * Counts as RAW only for an existing image file whose image info says RAW; any IOException
     * counts as not RAW.
     */
    private static boolean isRawImage(AlbumObject ao) {
        try {
            return ao.getFile().exists()
                    && ao.getCategory() == Category.image
                    && ao.getImageInfo().isRaw();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The order matters. RAW changes on the old object are saved first, then listeners move to the
     * new object, then the focused field is committed, and only then is ao replaced. Sub-panels
     * and listeners are informed next, and the display is rebuilt last. Passing null clears the
     * display.
     */
    public void setAO(AlbumObject ao) {
        if (this.ao != null && isRawImage(this.ao)) {
            // Save any changes to RAW settings
            RAWImageReadParam currentRAWSettings = ((AlbumObjectImpl) this.ao).getRAWSettings();
            // When the settings differ from the snapshot, setRAWSettings receives both the current
            // and the original settings.
            if (!Objects.equals(currentRAWSettings, lastRAWsettings)) {
                ((AlbumObjectImpl) this.ao).setRAWSettings(currentRAWSettings, lastRAWsettings);
            }
        }
        lastRAWsettings = null;
        if (ao != null && isRawImage(ao)) {
            // Copy last RAW settings for new image
            RAWImageReadParam last = ((AlbumObjectImpl) ao).getRAWSettings();
            // Stored via clone() and compared with Objects.equals on the next switch; a null
            // snapshot means the object had no RAW settings.
            lastRAWsettings = last != null ? (RAWImageReadParam) last.clone() : null;
        }
        if (this.ao != null) {
            this.ao.removePropertyChangeListener(this);
        }
        if (ao != null) {
            ao.addPropertyChangeListener(this);
        }
        // Cancel any current video task
        videoBrowser.cancel(true);
        // A pending value in a focused formatted field is committed while ao still points to the
        // old object, before the panels are switched to the new one. Input that fails to parse is
        // dropped.
        Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();
        if (focusOwner instanceof JFormattedTextField) {
            JFormattedTextField tf = (JFormattedTextField) focusOwner;
            try {
                tf.commitEdit();
            } catch (ParseException e) {
                // Invalid input is left uncommitted
            }
        }
        this.ao = ao;
        commentPanel.setAlbumObject(ao);
        propertyPanel.setAlbumObject(ao);
        if (customUI != null && customUI instanceof EditListener) {
            ((EditListener) customUI).setAlbumObject(ao);
        }
        // The wait cursor token is closed by try-with-resources. An IOException from the image
        // refresh is shown as a dialog instead of being propagated.
        try (WaitCursor.WaitToken _wt = context.parent.waitCursor.getToken()) {
            // Edit listeners learn about the new object before the display is rebuilt.
            fireEditingAlbumObject(ao);

            if (ao != null) {
                if (ao.hasDisplayableImage()) {
                    imageInfo = ao.getImageInfo();
                }
                refreshUI();
                // Select the current image component
                MileNixObject jao = context.explorer.getMileNixObject(ao);
                if (jao != null) {
                    context.explorer.selectionModel.selectSingle(jao);
                }
            } else {
                // With no object, updateImage clears the image and any custom UI and returns
                // early.
                imageComp.setImage(null);
                updateImage(false);
            }
        } catch (IOException e) {
            Debug.showFriendlyErrorDialog(this, e);
        }
        // Runs even after a failed refresh, so the audio icon always reflects the new object.
        updateAudioClipIndicator();
    }

    /**
     * Lets the custom UI save first, then every EditListener2 among the edit listeners.
     */
    public void saveState() {
        if (customUI instanceof EditListener2) {
            ((EditListener2) customUI).saveState();
        }
        fireSaveState();
    }

    public AlbumObject getAO() {
        return ao;
    }
    /**
     * The counter starts at 1 and is post-incremented, so the tip is shown on the third move only.
     */
    private int moveCounter = 1;

    /**
     * A null destination is ignored and does not count as a move.
     */
    void moveTo(AlbumObject dest) {
        if (dest == null) {
            return;
        }
        if (moveCounter++ == 3) {
            TipOfTheDay.showInBackground(Msg.get("tip.editModeMoveBetweenImages"));
        }
        setAO(dest);
    }

    void setFiltersViewMode() {
        // Takes the filter tab out of the property panel and re-validates the right panel.
        propertyPanel.remove(filterUITab);
        rightPanel.validate();
    }

    /**
     * Neighbours follow the explorer's order; a null result means there is no neighbour in that
     * direction. The no-argument forms use the current object.
     */
    private MileNixObject getPreviousComponent(AlbumObject ao) {
        return context.explorer.getPreviousComponent(context.explorer.getMileNixObject(ao));
    }

    private MileNixObject getPreviousComponent() {
        return getPreviousComponent(ao);
    }

    private MileNixObject getNextComponent(AlbumObject ao) {
        return context.explorer.getNextComponent(context.explorer.getMileNixObject(ao));
    }

    private MileNixObject getNextComponent() {
        return getNextComponent(ao);
    }
    /**
     * Faint folder image pressed onto folder previews in updateImage, requested at 64 * 7 = 448
     * pixels.
     */
    private static final ImageIcon faintFolderIcon = (ImageIcon) Icons.get("folder_closed_faint_1", 64 * 7);

    /**
     * Called by the image provider at the dimension the image component asks for. The unfiltered
     * image is put into the image cache before the filter list is applied, so the cache keeps the
     * plain image and updateImage can apply the filters to it again.
     */
    private BufferedImage loadAndPrepareImage(AlbumObject ao, Dimension newDim) throws IOException {
        ao.updateRepresentingIcon();
        Logger.getLogger(JEditPanel.class.getName()).log(Level.FINEST, "Loading dim " + newDim);
        BufferedImage img = (BufferedImage) ao.loadImage(true, newDim);
        context.imageCache.setImage(ao, img);
        Logger.getLogger(JEditPanel.class.getName()).log(Level.FINEST, "Loaded: " + img.getWidth());
        img = filterManager.setImage(img, filterManager.getFilterList());
        return img;
    }
    /**
     * The default layer holds either imageScrollPane or basicScrollPane, and updateImage swaps
     * between them. The palette layer holds glassPanel above it.
     */
    JLayeredPane overlayPanel = new JLayeredPane();

    /**
     * Builds the layout, key bindings, overlays and image provider. It is called once from the
     * constructor.
     */
    private void init() throws Exception {
        basicPanel.setBorder(BorderFactory.createEmptyBorder(80, 10, 8, 8));
        setLayout(new BorderLayout());

        setBackground(MileNixColor.text);
        setFocusable(true);
        initToolBar();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBackground(MileNixColor.text);
        setToolTipText(Msg.get("edit.tipLabel"));
        setPreferredSize(new Dimension(760, 600));
        filterUITab.setContentPanel(filterUIContainer);
        previousButton.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        previousButton.setBorderRadius(8);
        previousButton.setBorderOpacity(0.35f);
        nextButton.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        nextButton.setBorderRadius(8);
        nextButton.setBorderOpacity(0.35f);
        returnButton.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 12));
        returnButton.setBorderRadius(8);
        returnButton.setBorderOpacity(0.35f);
        ContextHelp.getInstance().add(timeSlider, "Edit#Video");
        timeSlider.setVisible(false);
        timeSlider.setOpaque(false);
        timeSlider.setPaintLabels(true);
        timeSlider.setSnapToTicks(false);
        // Shows the thumb's position as a time code while the slider is used.
        new SliderInfo(timeSlider) {
            @Override
            protected String getInfoText() {
                return TimeCode.fromMillis(slider.getValue()).toString();
            }
        };
        clipSlider.setVisible(false);
        clipSlider.setOpaque(false);
        clipSlider.setPaintLabels(true);
        clipSlider.setSnapToTicks(false);
        // A press on the clip slider runs the clip listener directly. With no thumb being dragged,
        // that restores the full filtered image; during a drag, it shows the frame under the
        // thumb.
        clipSlider.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                clipSliderChangeListener.stateChanged(null);
            }
        });
        // Shows the time of whichever thumb is being dragged: the upper one while it moves,
        // otherwise the lower one.
        new SliderInfo(clipSlider) {
            @Override
            protected String getInfoText() {
                return TimeCode.fromMillis(clipSlider.
                        isUpperDragging() ? (long) clipSlider.getUpperValue() : (long) clipSlider.getValue()).toString();
            }
        };
        // Escape works anywhere in the window, the browse keys only while focus is inside this
        // panel, and space only when the panel itself has focus.
        registerKeyboardAction(cancelAction, "cancel-dialog", escape, WHEN_IN_FOCUSED_WINDOW);
        registerKeyboardAction(previousImageAction, "pgUpAction", pgUp, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(nextImageAction, "pgDownAction", pgDown, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(previousImageAction, "pgUpAction", up, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(nextImageAction, "pgDownAction", down, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(previousImageAction, "pgUpAction", left, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(nextImageAction, "pgDownAction", right, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new LambdaAction(e -> context.reviewModeAction.actionPerformed(e)), "reviewModeAction", space, WHEN_FOCUSED);
        hSplitPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
        hSplitPane.setBackground(MileNixColor.text);
        basicPanel.setLayout(new BorderLayout());
        basicPanel.setImageBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        basicPanel.setBackground(MileNixColor.text);
        basicScrollPane.setViewportView(basicPanel);
        basicScrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        basicScrollPane.setBorder(null);
        imageComp = imageScrollPane.getImageComponent();
        // Spinner and loading flag are reset in finally, so a failed load does not leave them
        // stuck on.
        imageComp.setImageProvider((Dimension dim) -> {
            try {
                context.parent.progressSpinner.workStarted();
                imageLoading.set(true);
                return loadAndPrepareImage(ao, dim);
            } finally {
                context.parent.progressSpinner.workDone();
                imageLoading.set(false);
            }
        });
        // A replaced image in the component is forwarded to the image listeners.
        imageComp.addPropertyChangeListener("imageReplaced", pce -> fireImageUpdated());
        imageComp.setLayout(new BorderLayout());
        imageScrollPane.addPropertyChangeListener(this);

        imageScrollPane.setBorder(null);
        centerPanel.setOpaque(true);
        // The glass overlay appears on mouse entry unless a filter UI is open. On exit it is
        // hidden only when the exit point is outside the overlay's bounds.
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                glassPanel.setVisible(filterUI == null);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (!glassPanel.getBounds().contains(e.getPoint())) {
                    glassPanel.setVisible(false);
                }
            }
        };
        this.addMouseListener(ml);
        basicPanel.addMouseListener(ml);
        centerPanel.addMouseListener(ml);
        imageScrollPane.getViewport().addMouseListener(ml);

        overlayPanel.setLayout(new OverlayLayout(overlayPanel));
        Dimension hScrollSize = imageScrollPane.getHorizontalScrollBar().getPreferredSize();
        Dimension vScrollSize = imageScrollPane.getVerticalScrollBar().getPreferredSize();
        // Side and bottom insets match the scroll bar sizes, so the overlay controls keep clear of
        // the scroll bars.
        glassPanel.setBorder(BorderFactory.createEmptyBorder(14, vScrollSize.width, hScrollSize.height, vScrollSize.width));
        glassPanel.setOpaque(false);

        // North part of this panel
        Box top = Box.createVerticalBox();
        Box north = Box.createHorizontalBox();
        north.add(previousButton);
        north.add(Box.createHorizontalStrut(8));
        north.add(returnButton);
        north.add(Box.createHorizontalStrut(8));
        north.add(nextButton);
        north.setAlignmentX(Component.CENTER_ALIGNMENT);
        top.add(north);
        glassPanel.add(top, BorderLayout.NORTH);

        Box sliderBox = Box.createVerticalBox();
        sliderBox.add(clipSlider);
        sliderBox.add(timeSlider);
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setOpaque(false);
        southPanel.add(sliderBox, BorderLayout.SOUTH);
        southPanel.add(new JZoomControlPanel(imageScrollPane), BorderLayout.EAST);
        glassPanel.add(southPanel, BorderLayout.SOUTH);
        overlayPanel.add(glassPanel, JLayeredPane.PALETTE_LAYER);
        overlayPanel.add(imageScrollPane, JLayeredPane.DEFAULT_LAYER);

        JLineSplitPane split = new JLineSplitPane(JLineSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(overlayPanel);
        split.setBottomComponent(commentPanel);
        // With a resize weight of 0.9, nine tenths of any extra height go to the image and one
        // tenth to the comment panel.
        split.setResizeWeight(0.9);
        split.setBorder(null);
        centerPanel.add(split, BorderLayout.CENTER);
        hSplitPane.setLeftComponent(centerPanel);

        rightPanel.setBackground(MileNixColor.control.darker());
        rightPanel.add(propertyPanel, BorderLayout.NORTH);
        // The minimum size is taken from the scrolled view, so the split pane cannot shrink the
        // property column below what its content needs.
        JScrollPane scroller = new JScrollPane(rightPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
            @Override
            public Dimension getMinimumSize() {
                return getViewport().getView() != null ? getViewport().getView().getMinimumSize() : super.getMinimumSize();
            }
        };
        scroller.getVerticalScrollBar().setUnitIncrement(30);
        scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, MileNixColor.border));
        hSplitPane.setRightComponent(scroller);
        hSplitPane.setDividerSize(3);
        // With a resize weight of 1.0, all extra width goes to the image side and the property
        // column keeps its size.
        hSplitPane.setResizeWeight(1.0);
        add(toolBar, BorderLayout.NORTH);
        add(hSplitPane, BorderLayout.CENTER);
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // When the panel gains focus, focus is passed down to a component inside it, so
                // the ancestor key bindings take effect.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().downFocusCycle(JEditPanel.this);
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        });
        Msg.maintainTranslated(this);
        ContextHelp.getInstance().add(this, "Edit");
        // NoClassDefFoundError is thrown when the RAW library is absent. Catching it lets the edit
        // panel work without RAW support.
        try {
            new JRawSettingsPanel(context.parent.context.getPluginContext());
        } catch (NoClassDefFoundError err) {
            System.err.println("RAW support missing");
        }
        new JPhotoSphereSettingsPanel(context.parent.context.getPluginContext());
    }
    /**
     * Runs fallback video work once input has been idle for 200 ms. setAO cancels it so that work
     * for an old object is skipped.
     */
    private IdleExecutor videoBrowser = new IdleExecutor(200, TimeUnit.MILLISECONDS);
    /**
     * On every move, the time code is stored and the image cache is cleared. A snapshot is then
     * shown, but the properties are saved and the thumbnail JPEG rewritten only once the user
     * releases the slider. If the media player fails, the thumbnail is deleted and regenerated on
     * the idle executor, and the image is refreshed unless that task was cancelled.
     */
    private ChangeListener timeSliderChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            AlbumObjectProperties props = ao.getProperties();
            TimeCode videoPos = TimeCode.fromMillis(timeSlider.getValue());
            props.put("videoPosition", videoPos);
            try {
                props.store(false);
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(JEditPanel.this, ex);
            }
            // Clear the image cache
            context.imageCache.clear();
            try {
                mediaPlayerProcessor.setMedia(ao.getFile());
                BufferedImage bi = mediaPlayerProcessor.createSnapshot(videoPos);
                imageComp.setImage(bi);
                if (!timeSlider.getValueIsAdjusting()) {
                    props.save(false);
                    File repFile = ao.getRepresentingImageFile();
                    FileFilters.saveJPEG(bi, repFile, context.parent.engine);
                    ao.updateRepresentingIcon();
                }
            } catch (IOException ex) {
                videoBrowser.onIdle(() -> {
                    try {
                        context.parent.progressSpinner.workStarted();
                        // ao is read once into a local variable, so the regeneration uses one
                        // object throughout.
                        AlbumObject currentAO = ao;
                        // Force regeneration of the thumbnail
                        File repFile = currentAO.getRepresentingImageFile();
                        repFile.delete();
                        repFile = currentAO.getRepresentingImageFile();
                        currentAO.updateRepresentingIcon();

                        if (videoBrowser.isCancelled()) {
                            return;
                        }
                        try {
                            updateImage(false);
                        } catch (IOException updateEx) {
                            updateEx.printStackTrace(System.err);
                        }
                    } finally {
                        context.parent.progressSpinner.workDone();
                    }
                });
            }
        }
    };
    /**
     * Works only while a thumb is being dragged; otherwise it restores the normal image. It shows
     * the frame at the dragged thumb and stores the clip start and the length (upper minus lower).
     * For example, thumbs at 5000 and 20000 store a 5 s start and a 15 s length. It also sets the
     * file's modification time to now.
     */
    private ChangeListener clipSliderChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            try {
                if (!clipSlider.isLowerDragging() && !clipSlider.isUpperDragging()) {
                    updateImage(true);
                    return;
                }
                AlbumObjectProperties props = ao.getProperties();
                int value = clipSlider.isUpperDragging()
                        ? clipSlider.getUpperValue() : clipSlider.getValue();
                // A position at the very end is moved back 10 ms, like the time slider's maximum.
                // On a 60000 ms video, 60000 becomes 59990.
                if (value >= clipSlider.getMaximum()) {
                    value -= 10;
                }
                final TimeCode currentPos = TimeCode.fromMillis(value);
                try {
                    mediaPlayerProcessor.setMedia(ao.getFile());
                    BufferedImage bi = mediaPlayerProcessor.createSnapshot(currentPos);
                    imageComp.setImage(bi);
                    props.put("videoClipStart", TimeCode.fromMillis(clipSlider.getValue()));
                    props.put("videoClipLength", TimeCode.fromMillis(clipSlider.getUpperValue() - clipSlider.getValue()));
                    props.save(false);
                    ao.getFile().setLastModified(new Date().getTime());
                } catch (IOException ex) {
                    if (videoBrowser != null) {
                        videoBrowser.cancel(false);
                    }
                    // If the media player cannot take a snapshot, a frame is extracted through the
                    // engine's video processor into a temporary JPEG instead. It is rotated to the
                    // object's orientation and shown, and the clip values are stored, unless the
                    // task was cancelled.
                    videoBrowser.onIdle(() -> {
                        try {
                            context.parent.progressSpinner.workStarted();
                            VideoProcessor vp = context.parent.engine.getVideoProcessor();
                            File tmp = File.createTempFile("clip", ".jpg");
                            tmp.delete();
                            vp.createThumbnailFile(ao.getFile(), tmp, currentPos);
                            BufferedImage clipImage = FileFilters.loadImage(tmp);
                            tmp.delete();
                            clipImage = RotationSupport.adjustOrientation(clipImage, ao.getOrientation());
                            if (videoBrowser.isCancelled()) {
                                return;
                            }
                            imageComp.setImage(clipImage);
                            props.put("videoClipStart", TimeCode.fromMillis(clipSlider.getValue()));
                            props.put("videoClipLength", TimeCode.fromMillis(clipSlider.getUpperValue() - clipSlider.getValue()));
                            props.save(false);
                            ao.getFile().setLastModified(new Date().getTime());
                        } catch (IOException innerEx) {
                            innerEx.printStackTrace(System.err);
                            return;
                        } finally {
                            context.parent.progressSpinner.workDone();
                        }
                    });
                }

            } catch (IOException ex) {
                Logger.getLogger(JEditPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void refreshUI() throws IOException {
        AlbumObject ao = this.ao; // Move to local variable
        context.updateRotateActions(this.ao);
        updateImage(true);
        enableImageBrowseActions();
        toolActions.setEnabled(ao != null && !ao.isFolder() && ao.hasDisplayableImage());
        effectsButton.setEnabled(ao != null && !ao.isFolder() && ao.hasDisplayableImage());
        if (ao != null) {
            context.parent.statusBar.setText(Msg.get("ui.editModeStatusText", ao.getFile().getName()));
        }
        context.parent.setTitle();
        // Both sliders lose their listeners before being reconfigured, so the setValue calls below
        // do not store properties or take snapshots. The listeners are added again after the
        // values are set.
        timeSlider.setVisible(false);       // Hide temporarely
        timeSlider.removeChangeListener(timeSliderChangeListener);
        clipSlider.setVisible(false);
        clipSlider.removeChangeListener(clipSliderChangeListener);
        AlbumObjectProperties props = ao.getProperties();
        if (ao.getCategory() == Category.video) {
            TimeCode videoDuration = (TimeCode) props.get("videoDuration");
            TimeCode videoPosition = props.get("videoPosition", new TimeCode(0));
            if (videoDuration == null) {
                // videoDuration is read again after each request for the representing file. The
                // thumbnail is deleted and requested once more only when there is still no
                // duration and no image attachment.
                File repFile = ao.getRepresentingImageFile();
                videoDuration = (TimeCode) props.get("videoDuration");
                // If the duration has not been set yet updating the image will not result in an image
                if (repFile != null && videoDuration == null && !ao.getAttachments().isPresent(Attachments.Type.IMAGE)) {
                    // Force creation of the thumbnail image
                    repFile.delete();
                    repFile = ao.getRepresentingImageFile();
                    videoDuration = (TimeCode) props.get("videoDuration");
                }

            }
            if (videoDuration != null) {
                timeSlider.setMinimum(0);
                // Have to substract the distance between movie end and last frame
                timeSlider.setMaximum((int) videoDuration.asMillis() - 10);
                timeSlider.setMinorTickSpacing(1000);
                timeSlider.setPaintTicks(true);
                timeSlider.setValue((int) videoPosition.asMillis());
                Dictionary table = new Hashtable();
                table.put(0, new JGlassLabel(new TimeCode(0).toString() + "s"));
                // Labels go at 0 and at the slider maximum, which is 10 ms short of the duration.
                table.put(timeSlider.getMaximum(), new JGlassLabel(videoDuration.toString() + "s"));
                timeSlider.setLabelTable(table);
                timeSlider.setVisible(true);
                timeSlider.addChangeListener(timeSliderChangeListener);
                clipSlider.setMinimum(0);
                clipSlider.setMaximum((int) videoDuration.asMillis());
                clipSlider.setMinorTickSpacing(1000);
                clipSlider.setPaintTicks(true);
                TimeCode clipStart = props.get("videoClipStart", new TimeCode(0));
                TimeCode clipLength = props.get("videoClipLength", videoDuration);
                // The lower thumb is reset to 0 before the upper value is set, and only then
                // raised to the clip start, so the upper thumb is never placed below a lower value
                // left from the previous object. A 5000 ms start with a 15000 ms length gives
                // upper 20000 and lower 5000.
                clipSlider.setValue(0);
                int cs = (int) clipStart.asMillis();
                clipSlider.setUpperValue(cs + (int) clipLength.asMillis());
                clipSlider.setValue(cs);
                table = new Hashtable();
                table.put(0, new JGlassLabel(new TimeCode(0).toString() + "s"));
                table.put((int) videoDuration.asMillis(), new JGlassLabel(videoDuration.toString() + "s"));
                clipSlider.setLabelTable(table);
                clipSlider.setVisible(true);
                clipSlider.addChangeListener(clipSliderChangeListener);
            }
        }
    }
    /**
     * Size of the last image-category object. It is kept across objects and used to detect when
     * the shown image is smaller than the original.
     */
    private int origWidth = 0, origHeight = 0;

    /**
     * Set by setImageInFilter from the image cache.
     */
    BufferedImage bufferedImage;  // Edited version for filters

    /**
     * With loadStack true, the filter list is reloaded from the object's stored properties; with
     * false, the current list is kept. The method clears the image and any custom UI, then builds
     * a web-location or view UI if needed. It then either shows the filtered image in the zoom
     * pane or fills the basic panel. Image listeners are notified at the end.
     */
    void updateImage(boolean loadStack) throws IOException {
        // The single component in the default layer is whichever pane the last call installed.
        Component displayedPane = overlayPanel.getComponentsInLayer(JLayeredPane.DEFAULT_LAYER)[0];
        imageComp.setImage(null);
        basicPanel.setBackgroundImage(null);
        if (customUI != null) {
            imageComp.removeAll();
            imageComp.validate();
            basicPanel.removeAll();
            basicPanel.validate();
            customUI = null;
        }
        if (ao == null) {
            return;
        }

        if (ao.getCategory() == Category.webLocation) {
            // Web locations get an edit panel showing the link target, the image URL and, if
            // present, the thumbnail.
            JWebLocationEditPanel panel = new JWebLocationEditPanel(ao.getParent(), context.explorer.findInsertIndex());
            customUI = panel;
            WebLocation wl = new WebLocation(ao.getFile());
            panel.setTargetURI(wl.getURI().toASCIIString());
            panel.setImageURL(ao.getProperties().get("imageURI", ""));
            File repFile = ao.getRepresentingImageFile();
            if (repFile != null) {
                panel.setImage(ImageIO.read(repFile));
            }
            basicPanel.add(panel, BorderLayout.CENTER);
            basicPanel.validate();
            basicPanel.repaint();
            // On each change, an empty image URL deletes the thumbnail file. The URL is then saved
            // as a hidden property, the link file is rewritten and any new image becomes the
            // representing icon.
            panel.onChange(evt -> {
                AlbumObjectProperties props = ao.getProperties();
                if (panel.getImageURL().length() == 0 && repFile != null) {
                    repFile.delete();
                }
                props.putHidden("imageURI", panel.getImageURL());
                props.save();
                try {
                    WebLocation webLoc = new WebLocation(panel.getTargetURI());
                    if (ao.getCategory() == Category.webLocation) {
                        webLoc.writeToFile(ao.getFile());

                        if (panel.getImage() != null) {
                            ao.setRepresentingIcon(panel.getImage(), true);
                        }
                    }
                } catch (IOException | URISyntaxException ex) {
                    Logger.getLogger(JEditPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            });

        } else if (ao.getCategory() == Category.view) {
            // Views supply their own UI, which may be null; it goes in the north part of the basic
            // panel.
            View view = ((ViewAlbumObject) ao).getView();
            customUI = view.getUserInterface((ViewAlbumObject) ao, context);
            if (customUI != null) {
                basicPanel.add(customUI, BorderLayout.NORTH);
                basicPanel.validate();
                basicPanel.repaint();
            }
        }

        // Real images are shown in the zoom pane; web locations and views always use the basic
        // pane.
        if (ao.hasDisplayableImage() && ao.getCategory() != Category.webLocation && ao.getCategory() != Category.view) {
            if (!displayedPane.equals(imageScrollPane)) {
                overlayPanel.remove(displayedPane);
                overlayPanel.add(imageScrollPane, JLayeredPane.DEFAULT_LAYER);
                overlayPanel.revalidate();
            }
            if (loadStack) {
                AlbumObjectProperties props = ao.getProperties();
                Object stack = props.get("filterList");
                if (stack != null) {
                    filterManager.setFilterList((FilterList) stack);
                } else {
                    filterManager.setFilterList(null);
                }
            }
            // The cached image is unfiltered, so the filter list is applied to it here.
            Image closeup = context.imageCache.getImage(ao);

            if (Category.image == ao.getCategory()) {
                Dimension size = ao.getSize();
                origWidth = size.width;
                origHeight = size.height;
            }
            closeup = filterManager.setImage((BufferedImage) closeup, filterManager.getFilterList());
            if (ao.isFolder()) {
                Stamp.press((BufferedImage) closeup, faintFolderIcon.getImage());
            }

            Dimension fullSize = null;
            // Set full image size, if there are filters that scale down
            if (Category.image == ao.getCategory() && origWidth > closeup.getWidth(null)) {
                fullSize = new Dimension(origWidth, origHeight);
                fullSize = filterManager.getPrescaleFilteredSize(fullSize);
            }
            imageComp.setImage(closeup, fullSize);
            imageScrollPane.repaint();
        } else {
            if (!displayedPane.equals(basicScrollPane)) {
                overlayPanel.remove(displayedPane);
                overlayPanel.add(basicScrollPane, JLayeredPane.DEFAULT_LAYER);
                overlayPanel.revalidate();
            }
            switch (ao.getCategory()) {
                case webPage:
                    // The web page text is searched for a ja:ui element. If one is found, its
                    // content is evaluated as BeanShell with the script class loader, the engine's
                    // globals, the root and current folders and the user variables. The result
                    // must be a Class, which is instantiated through its no-argument constructor
                    // as the custom UI.
                    String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
                    try {
                        Element elem = Elements.getElementByName("ja:ui", doc, false);
                        if (elem != null && "ja:ui".equals(elem.getName())) {
                            MileNixFrame ui = context.parent;
                            ScriptEnvironment scriptEnv = ui.engine.getScriptEnvironment();
                            Interpreter interpreter = new Interpreter();
                            interpreter.setClassLoader(scriptEnv.classLoader);
                            NameSpace ns = interpreter.getNameSpace();
                            ns.importPackage("se.dradedex.milenix");
                            ns.importPackage("se.dradedex.util");
                            ns.importPackage("se.dradedex.component");
                            Map vars = new PrintSafeHashMap();
                            ui.engine.init();
                            ui.engine.addGlobals(vars, false);
                            vars.put("rootFolder", ui.albumExplorer.getRootFolder());
                            vars.put("currentFolder", ui.albumExplorer.getCurrentFolder());
                            Map userVariables = ui.engine.getUserVariables();
                            if (userVariables != null) {
                                vars.putAll(userVariables);
                            }
                            AlbumBean.setVars(vars, interpreter);
                            Object ret = interpreter.eval(elem.getContent().toString());
                            if (ret instanceof Class) {
                                customUI = (JComponent) ((Class) ret).getConstructor().newInstance();
                                ContextHelp.getInstance().addTree(customUI);
                                JPanel opaquePanel = new JPanel(new BorderLayout());
                                opaquePanel.add(customUI, BorderLayout.CENTER);
                                basicPanel.add(opaquePanel, BorderLayout.CENTER);
                                basicPanel.validate();
                                basicPanel.repaint();
                                if (customUI instanceof MileNixPlugin) {
                                    ((MileNixPlugin) customUI).init(context.parent.context.getPluginContext());
                                }
                                if (customUI instanceof EditListener) {
                                    ((EditListener) customUI).setAlbumObject(ao);
                                }
                            } else {
                                throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
                            }
                        }
                    } catch (InvocationTargetException ex) {
                        // Exceptions thrown by the scripted class's constructor are shown with
                        // their cause's stack trace; other script errors are shown as copyable
                        // text.
                        Debug.showStackTraceDialog(context, ex.getCause());
                    } catch (EvalError | IOException | ReflectiveOperationException | ScriptException | EvaluationException | OperationAbortedException | ElementException ex) {
                        Debug.showCopyableError(context, ex, "Custum UI scripting error");
                    }
                    break;
                default:
                    // Anything else is shown as its representing icon, drawn as the panel
                    // background at the image component's size.
                    Image closeup = ao.getRepresentingIcon(imageComp.getSize(), false).getImage();
                    basicPanel.setBackgroundImage(closeup);
                    break;
            }
        }
        fireImageUpdated();
    }

    /**
     * Stores the current filter list as a hidden property so updateImage(true) restores it later,
     * then asks the object to update its representing icon.
     */
    void saveFilters() {
        AlbumObjectProperties props = ao.getProperties();
        props.putHidden("filterList", filterManager.getFilterList());
        try {
            props.store(false);
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
        ao.updateRepresentingIcon();
    }

    @Override
    public synchronized void addImageListener(ImageListener listener) {
        imageListeners.add(listener);
    }

    @Override
    public synchronized void removeImageListener(ImageListener listener) {
        imageListeners.remove(listener);
    }

    public synchronized void fireImageUpdated() {
        // Listeners are notified only when the component holds a BufferedImage; otherwise nothing
        // is sent.
        if (imageComp.getImage() instanceof BufferedImage) {
            BufferedImage bi = (BufferedImage) imageComp.getImage();
            for (ImageListener listener : imageListeners) {
                listener.imageUpdated(bi);
            }
        }
    }

    /**
     * Forwards mouse input to the active filter after rewriting each event's position into image
     * coordinates via getImageCoordinates. Every method does nothing when no filter is active. It
     * is registered in useFilter and removed in cleanFilterListeners.
     */
    class MouseConverter implements MouseListener, MouseMotionListener, MouseWheelListener {

        private MouseEvent convertMouseEvent(MouseEvent e) {
            Point p = getImageCoordinates(e);
            MouseEvent correctedEvent = new MouseEvent((Component) e.getSource(),
                    e.getID(), e.getWhen(), e.getModifiersEx(),
                    (int) p.getX(), (int) p.getY(), e.getClickCount(),
                    e.isPopupTrigger(), e.getButton());
            return correctedEvent;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mouseClicked(convertMouseEvent(e));
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mouseEntered(convertMouseEvent(e));
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mouseExited(convertMouseEvent(e));
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mousePressed(convertMouseEvent(e));
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mouseReleased(convertMouseEvent(e));
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mouseDragged(convertMouseEvent(e));
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (currentFilter != null) {
                currentFilter.mouseMoved(convertMouseEvent(e));
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (currentFilter != null) {
                Point p = getImageCoordinates(e);
                MouseWheelEvent correctedEvent = new MouseWheelEvent((Component) e.getSource(),
                        e.getID(), e.getWhen(), e.getModifiersEx(),
                        (int) p.getX(), (int) p.getY(), e.getClickCount(),
                        e.isPopupTrigger(), e.getScrollType(), e.getScrollAmount(), e.getWheelRotation());
                currentFilter.mouseWheelMoved(correctedEvent);
            }
        }
    }
    MouseConverter mouseConverter = new MouseConverter();

    /**
     * Zooms out, cancels any running filter and adds the new one. The instance returned by
     * addFilter, which may differ from the one passed in, is the one used from then on. Browsing,
     * undo/redo, top-bar actions and leaving are disabled until filterMenuClosed, and the filter's
     * controls are shown in an expanded tab at the top of the property panel.
     */
    void useFilter(MileNixImageFilter filter) throws IOException {
        imageComp.zoomToMin();
        filterManager.cancel();
        filter = filterManager.addFilter(filter);
        currentFilter = filter;
        imageComp.addMouseListener(mouseConverter);
        imageComp.addMouseMotionListener(mouseConverter);
        imageComp.addMouseWheelListener(mouseConverter);
        imageComp.addKeyListener(filter);
        cancelAction.setEnabled(false);
        glassPanel.setVisible(false);
        filterUITab.setTitle(filter.getProperties().getShortName());
        switchFilterUI(filterManager.getFilterControls());
        disableImageBrowseActions();
        switchFilterManagerControls(filterManager.getFilterManagerControls());
        toolActions.setUndoRedoEnabled(false);
        context.setTopBarActionsEnabled(false);
        commentPanel.setFocusable(false);
        propertyPanel.setFocusable(false);
        propertyPanel.add(filterUITab, 0);
        filterUITab.setExpanded(true);
        commentPanel.setFocusable(true);
        propertyPanel.setFocusable(true);
        rightPanel.validate();
        rightPanel.repaint();
    }

    /**
     * Hands the cached image of the current object to the filter manager together with the current
     * filter list; errors are shown in a dialog.
     */
    void setImageInFilter() {
        try {
            bufferedImage = (BufferedImage) context.imageCache.getImage(ao);
            filterManager.setImage(bufferedImage, filterManager.getFilterList());
        } catch (IOException ex) {
            Debug.showErrorDialog(JEditPanel.this, ex);
        }
    }

    /**
     * Replaces the filter controls in the centre of the container; null only removes the old ones.
     */
    private void switchFilterUI(JPanel filterControls) {
        if (filterUI != null) {
            filterUIContainer.remove(filterUI);
        }
        filterUI = filterControls;
        if (filterUI != null) {
            filterUIContainer.add(filterUI, BorderLayout.CENTER);
        }
    }

    /**
     * Replaces the manager controls in the south of the container; null only removes the old ones.
     */
    private void switchFilterManagerControls(JPanel managerControls) {
        if (filterManagerControls != null) {
            filterUIContainer.remove(filterManagerControls);
        }
        filterManagerControls = managerControls;
        if (filterManagerControls != null) {
            filterUIContainer.add(filterManagerControls, BorderLayout.SOUTH);
        }
    }

    private void disableImageBrowseActions() {
        nextImageAction.setEnabled(false);
        propertyPanel.nextImage.setEnabled(false);
        previousImageAction.setEnabled(false);
        propertyPanel.previousImage.setEnabled(false);
    }

    /**
     * Each browse direction is enabled only when the explorer has a neighbour in that direction.
     */
    private void enableImageBrowseActions() {
        boolean hasNext = (getNextComponent() != null);
        boolean hasPrevious = (getPreviousComponent() != null);
        nextImageAction.setEnabled(hasNext);
        propertyPanel.nextImage.setEnabled(hasNext);
        previousImageAction.setEnabled(hasPrevious);
        propertyPanel.previousImage.setEnabled(hasPrevious);
    }

    @Override
    public BufferedImage scaleImage(BufferedImage bi) {
        AlbumImage ai = new AlbumImage(bi, context.parent.engine);
        ai = ai.scaleToFit(imageComp.getSize());
        return ai.getBufferedImage();
    }

    /**
     * Undoes what useFilter set up and optionally saves the filter list. cleanFilterListeners must
     * run before currentFilter is cleared, because it needs the filter to remove its key listener.
     * The final updateImage(true) redraws from the stored list, so unsaved changes are not shown
     * after closing.
     */
    @Override
    public void filterMenuClosed(BufferedImage bi, boolean saveBeforeClose) {
        setImage(bi);
        if (filterUI != null) {
            filterUIContainer.remove(filterUI);
            filterUI = null;
        }
        if (filterManagerControls != null) {
            filterUIContainer.remove(filterManagerControls);
            filterManagerControls = null;
        }
        propertyPanel.remove(filterUITab);
        propertyPanel.validate();
        enableImageBrowseActions();
        if (saveBeforeClose) {
            saveFilters();
        }
        toolActions.setUndoRedoEnabled(true);
        context.setTopBarActionsEnabled(true);
        cancelAction.setEnabled(true);
        glassPanel.setVisible(true);
        cleanFilterListeners();
        currentFilter = null;
        validate();
        requestFocusInWindow();
        // Regenerate the displayed image
        try {
            updateImage(true);
        } catch (IOException ex) {
            Debug.showErrorDialog(JEditPanel.this, ex);
        }
    }

    protected void cleanFilterListeners() {
        if (currentFilter != null) {
            imageComp.removeMouseListener(mouseConverter);
            imageComp.removeMouseMotionListener(mouseConverter);
            imageComp.removeMouseWheelListener(mouseConverter);
            imageComp.removeKeyListener(currentFilter);
        }
    }

    @Override
    public void setImage(BufferedImage bi) {
        imageComp.setImage(bi);
        fireImageUpdated();
    }

    @Override
    public JComponent getImageComponent() {
        return imageComp;
    }

    /**
     * Subtracts the image's offset inside the component, then divides by the zoom factor. For
     * example, point (301, 200) with the image at (100, 50) and zoom 2.0 becomes (201, 150) * 0.5
     * = (100, 75); the int fields truncate 100.5 to 100.
     */
    public Point getImageCoordinates(MouseEvent e) {
        Point p = e.getPoint();
        // Copy current point
        Point p2 = new Point(p);
        // Adjust to image displacement
        Rectangle ib = imageComp.getImageBounds();
        p2.translate(-ib.x, -ib.y);
        // Adjust to zoom
        double factor = 1.0 / imageComp.toZoomFactor(imageComp.getZoomLevel());
        p2.x *= factor;
        p2.y *= factor;
        MileNix.logger.finest("Before: " + p + " After: " + p2);
        return p2;
    }
    /**
     * Copy-on-write list. Adding or removing replaces it with a modified clone, so the fire
     * methods can iterate the old list while it changes.
     */
    private transient Vector<EditListener> editListeners;

    @Override
    public synchronized void addEditListener(EditListener l) {
        // A listener already in the list is ignored. A new one immediately receives the current
        // object, if there is one.
        Vector v = editListeners == null ? new Vector(2) : (Vector) editListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            if (ao != null) {
                l.setAlbumObject(ao);
            }
            editListeners = v;
        }
    }

    @Override
    public void removeEditListener(EditListener l) {
        if (editListeners != null && editListeners.contains(l)) {
            Vector v = (Vector) editListeners.clone();
            v.removeElement(l);
            editListeners = v;
        }
    }

    /**
     * Called from setAO before the display is rebuilt.
     */
    protected void fireEditingAlbumObject(AlbumObject ao) {
        if (editListeners != null) {
            for (EditListener listener : editListeners) {
                listener.setAlbumObject(ao);
            }
        }
    }

    protected void fireSaveState() {
        if (editListeners != null) {
            for (EditListener listener : editListeners) {
                if (listener instanceof EditListener2) {
                    ((EditListener2) listener).saveState();
                }
            }
        }
    }

    @Override
    public void addCustomTab(String title, JComponent panel) {
        propertyPanel.addTab(title, panel);
        ContextHelp.getInstance().addTree(panel);
    }

    @Override
    public void addCustomTab(JCollapsiblePanel panel) {
        propertyPanel.addTab(panel);
        ContextHelp.getInstance().addTree(panel.getContentPanel());
    }

    @Override
    public void removeCustomTab(JComponent panel) {
        propertyPanel.removeTab(panel);
    }

    /**
     * Action that sets the property panel's rating control to a fixed value.
     */
    private class RatingAction extends AbstractAction {

        private int rating;

        public RatingAction(int rating) {
            this.rating = rating;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            propertyPanel.rating.changeValue(rating);
        }
    }
}
