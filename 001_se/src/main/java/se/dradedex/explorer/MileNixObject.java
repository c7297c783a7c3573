/*
 * A Swing tile that shows one album object as a thumbnail, with a label editor beside or under it
 * and a row of status icons over it. Painting drives the loading: paintChildren calls render,
 * which submits background jobs for a normal-quality icon, then an HQ icon, then metadata, and
 * posts each result back to the event thread. The three Future fields act as "already requested"
 * markers, so clearing them (refresh, setupViewMode, some property changes) makes the next paint
 * load again. The inner NorthPanel listens to the album object while it is displayed and keeps the
 * tooltips, status icons and editor current. Selection changes are reported to the context's
 * selection model.
 */
package se.dradedex.explorer;

import com.adobe.internal.xmp.XMPException;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.stage.Screen;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.views.View;

import se.dradedex.component.JFadePanel;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.WordList;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.ToolTipText;

public class MileNixObject extends JComponent {
  static boolean tabCycling = false;

  /**
   * Abstract label area placed in the tile's CENTER; the tile calls refresh from a metadata worker
   * thread rather than the event thread, setSelected on each selection call, and setEditing(false)
   * whenever the tile is deselected.
   */
  abstract static class LabelEditor extends JPanel {
    protected final MileNixObject jao;

    LabelEditor(MileNixObject jao) {
      this.jao = jao;
    }

    abstract void refresh();
    abstract void setEditing(boolean b);
    abstract boolean isEditing();
    abstract void setSelected(boolean isSelected);
  }

  private static Icon warningIcon = Icons.small("warning-1");      // Unsafe web name, image is too small.
  private static Icon isFolderThumbnailIcon = Icons.small("folderthumb-status"); // This object is a thumbnail source.
  private static Icon isMediaFileIcon = Icons.small("film");    // This object is a media file.
  private static Icon hasImageFiltersIcon = Icons.small("edited"); // This object has effects.
  private static Icon excludedEffectsIcon = Icons.small("no-filter"); // This object excludes effects from parent.
  private static Icon hasOriginalIcon = Icons.small("original");  // This object includes original.
  private static Icon infoIcon = Icons.small("status-info");          // General information.
  private static Icon collaborativeIcon = Icons.small("collaborative"); // This object is collaborative.
  private static Icon audioClipIcon = Icons.small("music-note-status");// This object has an audio clip.
  private static Icon paperClipIcon = Icons.small("paper-clip-status"); // This object has a paper clip.

  /**
   * Output scale of the primary screen, read once from JavaFX when the class loads;
   * isHQRecommended multiplies icon sizes by these, so a 150-pixel-wide icon at scale 2.0 counts
   * as 300 physical pixels.
   */
  private static final double SCALE_X;
  private static final double SCALE_Y;
  static {
    SCALE_X = Screen.getPrimary().getOutputScaleX();
    SCALE_Y = Screen.getPrimary().getOutputScaleY();
  }

  /**
   * Stamp images that paintChildren presses over the thumbnail for excluded objects, folders, web
   * locations and videos.
   */
  private static final ImageIcon excludedImage = (ImageIcon)Icons.get("exclude-64", 128);
  private static final ImageIcon faintFolderIcon = (ImageIcon)Icons.get("folder_closed_faint_1", 224);
  private static final ImageIcon weblocIcon = (ImageIcon)Icons.get("weblocation", 192);
  private static final ImageIcon playIcon = (ImageIcon)Icons.get("play-30", 96);
  private static ImageIcon defaultImageIcon;
  /**
   * Indexed by rating minus one, so rating 1 uses "star-gray-1" and rating 5 uses "star-gray-5".
   */
  private static Icon[] stars = new Icon[5];
  private static Icon linkImage;
  private static Icon internalLinkImage = Icons.get("link-outline");
  private static final ExecutorService metadataLoaderPool;
  static {
    for (int i = 1; i <= 5; i ++) {
      stars[i - 1] = Icons.small("star-gray-" + i);
    }

    try {
      defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/image-small.png").toURI().toURL()); //NOI18N
      if (Platform.isMac()) {
        linkImage = Icons.get("link-osx", 16);
      } else {
        linkImage = Icons.get("link-windows", 16);
      }
    } catch (MalformedURLException e) { }

    // With a core size of zero and an unbounded queue, the executor starts one worker when work
    // arrives and adds no more, because extra threads are only created when the queue refuses a
    // task, which it does not; an idle worker ends after one second.
    metadataLoaderPool = new ThreadPoolExecutor(0, 20,
                                      1L, TimeUnit.SECONDS,
                                      new LinkedBlockingQueue<Runnable>(),
                                      new NamedThreadFactory("Metadata loader"));
  }

  /**
   * Status labels start hidden; updateStatusIcons and paintChildren turn each one on when its
   * condition holds.
   */
  private static JLabel createStatusLabel(Icon icon) {
    JLabel label = new JSilentLabel(icon);
    label.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
    label.setVisible(false);
    return label;
  }

  /**
   * Differs from createStatusLabel only in using a plain JLabel; NorthPanel.init gives mouse
   * listeners to the labels built here.
   */
  private static JLabel createClickableStatusLabel(Icon icon) {
    JLabel label = new JLabel(icon);
    label.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
    label.setVisible(false);
    return label;
  }

  /**
   * Null means "not requested yet"; render only submits a load while its Future is null, and
   * hqIconLoader may point at the same Future as iconLoader when the first load already produced
   * an HQ icon.
   */
  Future<ImageIcon> iconLoader = null;
  Future<ImageIcon> hqIconLoader = null;
  Future<Object> metadataLoader = null;
  public final AlbumObject ao;
  final MileNixObjectsPanel context;
  /**
   * Raw flag; isSelected also requires the tile to be visible.
   */
  private boolean selected = false;
  private boolean rubberbanded = false;
  private NorthPanel northPanel;
  private JPanel imagePanel = new JPanel();
  LabelEditor editor;
  private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 1));
  final JLabel image;
  /**
   * Filled by updateStatusIcons for image objects only; paintChildren compares it with the
   * engine's output size for the too-small warning.
   */
  private FileFilters.BasicImageInfo imageInfo;
  /**
   * Set by updateStatusIcons; paintChildren stamps a file-type icon on audio and other objects
   * only when this is true.
   */
  private boolean hasDisplayableImage;

  /**
   * Any attempt to serialize a tile fails with NotSerializableException.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException {
    throw new NotSerializableException("MileNix Objects are not serializable");
  }

  private boolean cut = false;
  public boolean isCut() {
    return cut;
  }

  /**
   * Repaints only when the value changes; the image label reads cut while painting to fade itself.
   */
  public void setCut(boolean cut) {
    boolean oldCut = this.cut;
    this.cut = cut;
    if (cut != oldCut) {
      repaint();
    }
  }

  /**
   * Compares screen coordinates, so an exit event caused by the pointer moving onto a child
   * component still counts as "over"; a component that is not on screen throws
   * IllegalComponentStateException, which yields false.
   */
  private static boolean mouseOverComponent(MouseEvent e, JComponent comp) {
    try {
      Rectangle bounds = comp.getBounds(null);
      bounds.setLocation(comp.getLocationOnScreen());
      return (bounds.contains(e.getLocationOnScreen()));
    } catch (IllegalComponentStateException e1) {
      return false;
    }
  }

  /**
   * Hiding also deselects, which reports the change to the selection model if the tile was
   * selected.
   */
  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);
    if (!b) {
      setSelected(false);
    }
  }

  /**
   * Non-details editors are hidden when the icon bounds are narrower than 96 pixels; at a width of
   * 80 only the thumbnail shows, at 96 or more the label shows too.
   */
  @Override
  public void invalidate() {
    if (!(editor instanceof DetailsEditor)) {
      editor.setVisible(context.getIconBounds().width >= 96);
    }
    super.invalidate();
  }

  public MileNixObject(AlbumObject ao, MileNixObjectsPanel context) {
    this.ao = ao;
    this.context = context;
    setLayout(new BorderLayout());
    setFocusable(true);

    // Sized by the context's icon bounds rather than the icon, so all tiles share one image area
    // size.
    image = new JLabel(defaultImageIcon) {
      @Override
      public Dimension getPreferredSize() {
        return context.getIconBounds();
      }

      @Override
      protected void paintComponent(Graphics graphics) {
        // SRC_OVER at alpha 0.3 draws the icon at 30% opacity to mark a cut object; the composite
        // is set on the graphics before the label paints.
        if (cut) {
          Graphics2D g = (Graphics2D)graphics;
          AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
          g.setComposite(composite);
        }

        super.paintComponent(graphics);
      }
    };
    // The label gets a layout so installNorthPanel can place the status overlay inside it.
    image.setLayout(new BorderLayout());
    
    buttonPanel.setOpaque(false);

    imagePanel.setLayout(new BorderLayout());
    imagePanel.setOpaque(false);
    imagePanel.add(image, BorderLayout.CENTER);
    setupViewMode();
    imagePanel.setBorder(MileNixBorders.createImageBorder());

    validate();
  }

  /**
   * Installs a placeholder layout: NullEditor with the image on top for most label types,
   * DetailsEditor with the image on the left for details; render later swaps the placeholder for
   * the real editor. Clearing the Futures makes the next paint reload icons and metadata.
   */
  void setupViewMode() {
    removeAll();
    if (context.getLabelType() != Config.LabelType.details) {
      add(imagePanel, BorderLayout.NORTH);
      editor = new NullEditor(this);
    } else {
      add(imagePanel, BorderLayout.WEST);
      editor = new DetailsEditor(this);
    }
    this.add(editor, BorderLayout.CENTER);

    iconLoader = null;
    hqIconLoader = null;
    metadataLoader = null;
    validate();
  }

  /**
   * Created lazily on the first render and placed on top of the image label so the status icons
   * overlay the thumbnail.
   */
  private void installNorthPanel() {
    northPanel = new NorthPanel();
    image.add(northPanel, BorderLayout.NORTH);
    validate();
  }

  /**
   * Moves a shared button into this tile's button panel; if it is already the first child it is
   * only shown. Otherwise it is taken from its current container, whose parent must be a
   * NorthPanel (as a button panel's is), and that tile's info panel is hidden.
   */
  void attachGlassButton(final JButton glassButton) {
    if (buttonPanel.getComponentCount() > 0 && glassButton == buttonPanel.getComponent(0)) {
      glassButton.setVisible(true);
    } else {
      final Container c = glassButton.getParent();
      if (c != null) {
        NorthPanel np = (NorthPanel)c.getParent();
        c.remove(glassButton);

        if (np != null) {
          np.infoPanel.setVisible(false);
        }
      }

      buttonPanel.add(glassButton);
      glassButton.setVisible(true);
    }
  }

  /**
   * Paints an unselected, borderless, button-free copy of the tile for dragging, then restores
   * everything. A selected tile is deselected and reselected, so the selection model is notified
   * twice and any edit in progress is ended.
   */
  public void paintDragImage(Graphics g) {
    Border backup = imagePanel.getBorder();
    boolean selected = isSelected();
    setSelected(false);
    imagePanel.setBorder(null);
    buttonPanel.setVisible(false);
    paintComponent(g);
    paintChildren(g);
    buttonPanel.setVisible(true);
    imagePanel.setBorder(backup);
    setSelected(selected);
  }

  /**
   * Invalidates the album object and forgets all three loads, so the next paint fetches fresh
   * icons and metadata.
   */
  void refresh() {
    ao.invalidate();
    iconLoader = null;
    hqIconLoader = null;
    metadataLoader = null;
    repaint();
  }

  /**
   * True only when HQ thumbnails are configured and the current icon, in physical pixels, exceeds
   * the NORMAL bounds in either dimension; a 200-pixel-wide icon at scale 1.5 counts as 300 and is
   * compared with the NORMAL width.
   */
  private boolean isHQRecommended() {
    if (Config.getConfig().getThumbnailQuality() == Config.ThumbnailQuality.HQ) {
      int iw = image.getIcon().getIconWidth();
      int ih = image.getIcon().getIconHeight();
      return (iw * SCALE_X > Config.ThumbnailQuality.NORMAL.getBounds().width ||
              ih * SCALE_Y > Config.ThumbnailQuality.NORMAL.getBounds().height);
    } else {
      return false;
    }
  }

  private final void setIcon(final Icon icon) {
    MileNixUtilities.runOnAWT(() -> image.setIcon(icon));
  }

  /**
   * Runs on each paint and before editing; each stage is guarded so repeated paints do not start
   * duplicate work.
   */
  private void render() {
    if (northPanel == null) {
      installNorthPanel();
    }

    // One-element array so the lambdas can store the loaded icon.
    final ImageIcon[] icon = new ImageIcon[1];
    if (iconLoader == null) {
      iconLoader = AlbumObject.iconLoaderPool.submit(() -> {
        // When HQ is wanted and already cached, it is loaded directly and also serves as the HQ
        // load, so the second stage is skipped.
        if (isHQRecommended() && ((AlbumObjectImpl)ao).isCached(Config.ThumbnailQuality.HQ)) {
          icon[0] = ao.getRepresentingIcon(Config.ThumbnailQuality.HQ.getBounds(), false);
          SwingUtilities.invokeLater(() -> setIcon(new ScaledIcon(icon[0], image)));
          // Posted to the event thread because iconLoader is only assigned once submit returns;
          // since render runs from painting on the event thread, the posted task sees the assigned
          // Future.
          SwingUtilities.invokeLater(() -> hqIconLoader = iconLoader);
        } else {
          icon[0] = ao.getRepresentingIcon(Config.ThumbnailQuality.NORMAL.getBounds(), false);
          SwingUtilities.invokeLater(() -> setIcon(new ScaledIcon(icon[0], image)));

          // The delayed repaint brings render back after the normal icon is in, where the else-if
          // branch starts the HQ load.
          if (isHQRecommended()) {
            MileNixUtilities.schedule(() -> SwingUtilities.invokeLater(() -> repaint()),
                     500L, TimeUnit.MILLISECONDS);
          }
        }

        return icon[0];
      });
    } else if (iconLoader.isDone() && hqIconLoader == null) {
      if (isHQRecommended()) {
        hqIconLoader = AlbumObject.iconLoaderPool.submit(() -> {
          ImageIcon hq = ao.getRepresentingIcon(Config.ThumbnailQuality.HQ.getBounds(), false);
          SwingUtilities.invokeLater(() -> setIcon(new ScaledIcon(hq, image)));
          return hq;
        });
      }
    }

    // The placeholder, or a DetailsEditor that has not refreshed yet, is replaced; for details the
    // existing DetailsEditor is kept and re-added, with the image moved to the left. The new
    // editor gets the current selection state.
    if (editor instanceof NullEditor ||
        (editor instanceof DetailsEditor && !((DetailsEditor)editor).isRefreshed())) {
      remove(editor);
      switch (context.getLabelType()) {
      case details:
        remove(imagePanel);
        add(imagePanel, BorderLayout.WEST);
        break;
      case fileName:
        editor = new FileNameEditor(this);
        break;
      case title:
        editor = new TitleEditor(this);
        break;
      case caption:
        editor = new CaptionEditor(this);
        break;
      case keywords:
        editor = new KeywordsEditor(this);
        break;
      }
      if (context.getLabelType() != Config.LabelType.details) {
        remove(imagePanel);
        add(imagePanel, BorderLayout.NORTH);
      }
      add(editor, BorderLayout.CENTER);
      editor.setSelected(selected);

      validate();
      repaint();
    }

    // Metadata loads once per clearing of metadataLoader; editor.refresh runs on the worker, while
    // tooltip and status icon updates are posted to the event thread, and the keywords are added
    // to the shared known-keyword list.
    if (metadataLoader == null) {
      metadataLoader = metadataLoaderPool.submit(() -> {
        Rectangle vr = getVisibleRect();
        if (vr.width > 0 && vr.height > 0) {
          editor.refresh();
          SwingUtilities.invokeLater(() -> northPanel.updateToolTip());

          WordList knownKeywords = context.context.knownKeywords;
          knownKeywords.addAll(StringUtil.stringToSet(ao.getKeywords()));
          SwingUtilities.invokeLater(() -> northPanel.updateStatusIcons());
        } else {
          // An optimization: defer metadata loading until the image is visible.
          SwingUtilities.invokeLater(() -> metadataLoader = null);
        }

        return null;
      });
    }
  }

  private boolean inPathOf(AlbumObject ao) {
    for (AlbumObject current = ao;
         current != null;
         current = current.getParent()) {
      if (current == this.ao) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the image label's bounds within its parent, so bounds (4, 4, 120, 90) give the point (64,
   * 49) in the image panel's coordinates.
   */
  public Point getImageCenter() {
    Rectangle b = image.getBounds();
    return new Point(b.x + b.width / 2, b.y + b.height / 2);
  }

  /**
   * render runs first, so northPanel exists before the overlays below use it.
   */
  @Override
  public void paintChildren(Graphics g) {
    render();

    Graphics2D g2d = (Graphics2D)g;

    super.paintChildren(g);
    boolean isFolderThumbnail = ((AlbumObjectImpl)ao).isClosestRepObject();
    northPanel.isFolderThumbnailStatus.setVisible(isFolderThumbnail);

    // Compares the image with the engine's output size times its scale. A 1600×1200 image with an
    // 800×600 box and scale 3 gives 1600/2400 and 1200/1800, both 0.67, so the warning shows; with
    // scale 1 it never shows.
    if (imageInfo != null) {
      Dimension boundingBox = context.context.parent.engine.getImageDim();
      int scale = context.context.parent.engine.getImageScale();
      double widthScale = imageInfo.width / (double)(boundingBox.width * scale);
      double heightScale = imageInfo.height / (double)(boundingBox.height * scale);
      double maxScale = Math.max(widthScale, heightScale);
      northPanel.isTooSmallStatus.setVisible(scale > 1 && maxScale < 1);
    }

    // Link badges sit at the image label's lower left, two pixels in; an internal link is checked
    // first and gets its own badge.
    if (ao.isInternalLink()) {
      int ypos = image.getHeight() - internalLinkImage.getIconHeight();
      internalLinkImage.paintIcon(this, g, 2, ypos);
    } else if (ao.isLink()) {
      int ypos = image.getHeight() - linkImage.getIconHeight();
      linkImage.paintIcon(this, g, 2, ypos);
    }

    switch (ao.getCategory()) {
    case folder:
      Stamp.press(imagePanel, g, faintFolderIcon.getImage());
      break;
    case audio:
    case other:
      // Audio and other files get their file-type icon at 0.5 only when updateStatusIcons found a
      // displayable image.
      if (hasDisplayableImage) {
        try {
          ImageIcon icon = new ImageIcon(FileFilters.getIconFor(ao.getFile(), ao.getEngine()).toURI().toURL());
          Stamp.press(imagePanel, g, icon.getImage(), 0.5f);
        } catch (MalformedURLException e) {
          // NOP
        }
      }
      break;
    case video:
      Stamp.press(imagePanel, g, playIcon.getImage());
      break;
    case webLocation:
      Stamp.press(imagePanel, g, weblocIcon.getImage());
      break;
    case view:
      try {
        // A view without a view or icon throws NullPointerException, which is swallowed so the
        // rest of the overlay still paints.
        Stamp.press(imagePanel, g, ((ViewAlbumObject)ao).getView().getIcon().getImage());
      } catch (NullPointerException e) {
        // NOP
      }
      break;
    }
    
    // Pressed last so the excluded mark lies over every other stamp.
    if (!ao.isIncluded()) {
      Stamp.press(imagePanel, g, excludedImage.getImage());
    }
  }

  public boolean isSelected() {
    return selected && isVisible();
  }

  public boolean isEditing() {
    return editor.isEditing();
  }

  /**
   * render comes first so a placeholder editor is replaced by the real one before it is told to
   * edit.
   */
  public void setEditing(boolean editing) {
    render();
    editor.setEditing(editing);
  }

  private static DateFormat getFormatter() {
    return Config.getConfig().getDateFormatter();
  }

  /**
   * Toggles selection each time the rubberband state flips while visible: a selected tile covered
   * by the band becomes unselected, and selected again if the band withdraws.
   */
  public void setRubberbanded(boolean rubberbanded) {
    if (isVisible() && this.rubberbanded != rubberbanded) {
      setSelected(!selected);
    }

    this.rubberbanded = rubberbanded;
  }

  /**
   * Clears the flag without touching selection, so the toggle made by the last sweep stays.
   */
  public void resetRubberbanded() {
    rubberbanded = false;
  }

  public boolean isIncluded() {
    return ao.isIncluded();
  }

  public void setIncluded(boolean included) throws IOException {
    ao.setIncluded(included);
  }

  /**
   * The editor and border are updated on every call, even without a change; deselecting also ends
   * editing, and the selection model hears only of real changes.
   */
  public void setSelected(boolean selected) {
    boolean oldSelected = this.selected;
    this.selected = selected;
    editor.setSelected(selected);
    if (selected) {
      imagePanel.setBorder(MileNixBorders.createSelectedImageBorder());
    } else {
      editor.setEditing(false);
      imagePanel.setBorder(MileNixBorders.createImageBorder());
    }
    if (selected != oldSelected) {
      context.selectionModel.objectSelected(this, selected);
    }
  }

  /**
   * If the current editor is not a file-name editor, a temporary one is installed first, then
   * editing starts.
   */
  public void setRenaming() {
    if (!(editor instanceof FileNameEditor)) {
      TemporaryFileNameEditor editor = new TemporaryFileNameEditor(this);
      editor.install();
    }

    setEditing(true);
  }

  @Override
  public String toString() {
    return getClass().getName() + " [name=" + ao.getName() + "]";
  }

  /**
   * Requires the north panel, which exists after the first render.
   */
  public void focusLost() {
    northPanel.infoPanel.setVisible(false);
  }

  /**
   * Overlay across the top of the image: the shared button panel on the left and the status icons
   * on the right.
   */
  private class NorthPanel extends JPanel implements PropertyChangeListener {
    private JPanel statusPanel =
        new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 1));
    @ToolTipText("ui.isWebSafeToolTip")
    private JLabel isWebSafeStatus = createClickableStatusLabel(warningIcon);
    @ToolTipText("ui.isTooSmallStatusToolTip")
    private JLabel isTooSmallStatus = createStatusLabel(warningIcon);
    @ToolTipText("ui.isFolderThumbnailToolTip")
    private JLabel isFolderThumbnailStatus = createStatusLabel(isFolderThumbnailIcon);
    @ToolTipText("ui.isMediaFileToolTip")
    private JLabel isMediaFileStatus = createStatusLabel(isMediaFileIcon);
    @ToolTipText("ui.hasImageFiltersToolTip")
    private JLabel hasImageFiltersStatus = new JFiltersLabel();
    @ToolTipText("ui.hasExcludedEffectsToolTip")
    private JLabel hasExcludedEffectsStatus = createStatusLabel(excludedEffectsIcon);
    @ToolTipText("ui.hasOriginaToolTip")
    private JLabel hasOriginalStatus = createStatusLabel(hasOriginalIcon);
    /**
     * Shares the original icon with hasOriginalStatus; videos use this label and other categories
     * use hasOriginalStatus.
     */
    @ToolTipText("ui.notReEncodedToolTip")
    private JLabel notReEncodedStatus = createStatusLabel(hasOriginalIcon);
    private JLabel ratingStatus = createStatusLabel(null);
    private JLabel flagStatus = createStatusLabel(null);
    private JLabel infoStatus = createStatusLabel(infoIcon);
    private JLabel collaborativeStatus = createStatusLabel(collaborativeIcon);
    @ToolTipText("ui.hasAudioClipToolTip")
    private JLabel hasAudioClipStatus = createClickableStatusLabel(audioClipIcon);
    @ToolTipText("ui.hasAttachedImageToolTip")
    private JLabel hasAttachedImageStatus = createClickableStatusLabel(paperClipIcon);
    /**
     * Wraps the info icon; shown on mouse entry, hidden when the pointer leaves the tile, on
     * focusLost, or when another tile takes the glass button.
     */
    private JPanel infoPanel = new JFadePanel(infoStatus);

    public NorthPanel() {
      super(new BorderLayout());
      init();
    }

    private void init() {
      statusPanel.setOpaque(false);

      // Listens on the whole tile, not this panel, so the info icon appears wherever the pointer
      // enters the tile.
      MileNixObject.this.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseExited(MouseEvent e) {
          if (!mouseOverComponent(e, MileNixObject.this)) {
            infoPanel.setVisible(false);
          }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          infoPanel.setVisible(true);
        }
      });

      // The info icon itself stays visible; its panel decides whether it shows.
      infoStatus.setVisible(true);
      infoPanel.setVisible(false);
      statusPanel.add(infoPanel);
      statusPanel.add(isWebSafeStatus);
      statusPanel.add(isTooSmallStatus);
      statusPanel.add(isFolderThumbnailStatus);
      statusPanel.add(isMediaFileStatus);
      statusPanel.add(hasImageFiltersStatus);
      statusPanel.add(hasExcludedEffectsStatus);
      statusPanel.add(ratingStatus);
      statusPanel.add(flagStatus);
      statusPanel.add(hasOriginalStatus);
      statusPanel.add(notReEncodedStatus);
      statusPanel.add(collaborativeStatus);
      statusPanel.add(hasAudioClipStatus);
      statusPanel.add(hasAttachedImageStatus);
      // One-pixel strut keeps the rightmost icon off the edge.
      statusPanel.add(Box.createHorizontalStrut(1));

      setOpaque(false);
      add(buttonPanel, BorderLayout.WEST);
      add(statusPanel, BorderLayout.EAST);

      isWebSafeStatus.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          setRenaming();
        }
      });

      hasAudioClipStatus.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          JAudioClipPanel panel = new JAudioClipPanel(ao, context.context.parent);
          panel.activate();
          panel.prepareForPlay();
        }
      });

      hasAttachedImageStatus.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          handle(e);
        }

        // The tile is selected before the attach and delete actions are shown at the click point.
        private void handle(MouseEvent e) {
          setSelected(true);
          JPopupMenu popup = new JPopupMenu(Msg.get("ui.hasAttachedImageToolTip"));
          popup.add(context.context.attachImageAction);
          popup.add(context.context.deleteAttachedImageAction);
          popup.show(MileNixObject.this, e.getX(), e.getY());
        }
      });

      Msg.setTexts(this);
    }

    // The object is listened to while this view is shown, so a discarded view is let go.
    @Override
    public void addNotify() {
      super.addNotify();
      ao.addPropertyChangeListener(this);
    }

    @Override
    public void removeNotify() {
      ao.removePropertyChangeListener(this);
      super.removeNotify();
    }

    /**
     * Called on the event thread after metadata loads and from property changes; each label is
     * shown or hidden from the object's current state.
     */
    private void updateStatusIcons() {
      MileNixObject.this.hasDisplayableImage = ao.hasDisplayableImage();
      // Warns when the web name differs from its web-safe form; clicking the label starts
      // renaming.
      isWebSafeStatus.setVisible(!ao.getWebName().equals(IO.webSafe(ao.getWebName())));
      if (ao.getCategory() == Category.image) {
        try {
          imageInfo = ao.getImageInfo();
        } catch (IOException e) {
          // NOP
        }
      }

      int rating = ao.getRating();
      // Ratings 1 to 5 show a star, so rating 3 uses stars[2]; 0 or any other value hides it. The
      // icon and tooltip are only reset when the rating changes.
      if (rating > 0 && rating <= 5) {
        if (ratingStatus.getIcon() != stars[rating - 1]) {
          ratingStatus.setIcon(stars[rating -1]);
          ratingStatus.setToolTipText(Msg.get("ui.ratingToolTip", rating));
        }

        ratingStatus.setVisible(true);
      } else {
        ratingStatus.setVisible(false);
      }

      final Flag flag = ao.getFlag();
      if (flag != Flag.NoFlag) {
        flagStatus.setIcon(flag.getSelectedIcon());
        flagStatus.setToolTipText(flag.toString());
        flagStatus.setVisible(true);
      } else {
        flagStatus.setVisible(false);
      }

      if (ao.getCategory() == Category.image) {
        // Collaboration is marked by a non-null "from" property in the image's XMP data.
        XmpManager mgr = ao.getXmpManager();
        if (mgr != null) {
          try {
            String from = mgr.getMileNixProperty("from");
            collaborativeStatus.setVisible(from != null);
            collaborativeStatus.setToolTipText(Msg.get("ui.fromToolTip", from));
          } catch (XMPException e) {
            // NOP
          }
        }
      }

      AlbumObjectProperties props = ao.getProperties();
      FilterList filterList = (FilterList)props.get("filterList");
      // The filter list's position counts the active filters; zero or a missing list hides the
      // label.
      boolean hasFilters = (filterList != null && filterList.getPosition() > 0);
      hasImageFiltersStatus.setVisible(hasFilters);

      // Effects excluded on the object or on its parent both show the excluded-effects icon.
      hasExcludedEffectsStatus.setVisible(
          props.containsKey("excludedFilters") ||
          ao.getParent().getProperties().containsKey("excludedFilters"));

      isMediaFileStatus.setVisible(ao.getCategory() == Category.video);
      if (ao.getCategory() == Category.video) {
        notReEncodedStatus.setVisible(ao.isIncludeOriginal());
      } else {
        hasOriginalStatus.setVisible(ao.isIncludeOriginal());
      }
      hasAudioClipStatus.setVisible(ao.getAttachments().isPresent(Attachments.Type.AUDIO));

      hasAttachedImageStatus.setVisible(ao.getAttachments().isPresent(Attachments.Type.IMAGE));
      if (hasAttachedImageStatus.isVisible()) {
        hasAttachedImageStatus.setToolTipText(Msg.get("ui.fileAttached",
            ao.getAttachments().get(Attachments.Type.IMAGE).getName()));
      }
    }

    /**
     * @see AlbumObjectProperties
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Dispatches on the property name; a null name is ignored. Changes that alter the picture
      // clear the icon Futures and repaint, so the next render loads the icon again.
      String type = evt.getPropertyName();
      if (null != type) switch (type) {
      case "invalidated":
        updateToolTip();
        break;
      case "comment":
        updateToolTip();
        editor.refresh();
        break;
      case "orientation":
        iconLoader = null;
        hqIconLoader = null;
        MileNixObject.this.repaint();
        break;
      case "imageUpdated":
        iconLoader = null;
        hqIconLoader = null;
        MileNixObject.this.repaint();
        break;
      case "linkRepaired":
        iconLoader = null;
        hqIconLoader = null;
        MileNixObject.this.repaint();
        updateToolTip();
        break;
      case "hidden":
        iconLoader = null;
        hqIconLoader = null;
        MileNixObject.this.repaint();
        break;
      case "keywords":
        editor.refresh();
        break;
      case "title":
        editor.refresh();
        break;
      case "name":
        editor.refresh();
        updateStatusIcons();
        updateToolTip();
        break;
      case "properties":
      case "audioClipPath":
        updateStatusIcons();
        // Property and audio-clip changes may affect filtering, so the context reapplies its
        // filter to this tile.
        context.context.applyFilter(MileNixObject.this);
        break;
      case "included":
        // The excluded stamp is drawn in paintChildren, so a repaint is enough.
        MileNixObject.this.repaint();
      }
    }

    /**
     * A missing target with no view root puts the broken-link message on the tile and clears the
     * info tooltip; otherwise the details go on the info icon and the tile's tooltip is cleared,
     * so only one of the two carries a tooltip.
     */
    private void updateToolTip() {
      File file = LinkFile.getResolvedTarget(ao);

      if (!file.exists() && ao.getViewRoot() == null) {
        MileNixObject.this.setToolTipText(Msg.get("edit.brokenLinkError", ao.getFile()));
        infoStatus.setToolTipText(null);
      } else {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><table>");
        sb.append("<tr><td align=\"right\">").append(Msg.get("info.category")).append(":")
          .append("</td><td>").append(ao.getCategory().getPrintableName()).append("</td></tr>");
        // Views show their type and a source path prefixed with "/"; files show their size both
        // grouped by thousands and in readable units, plus dimensions for images.
        if (ao.isView()) {
          AlbumObjectProperties props = ao.getProperties();
          View view = (View)props.get("view");
          sb.append("<tr><td align=\"right\">").append(Msg.get("info.type")).append(":")
            .append("</td><td>").append(view.getName()).append("</td></tr>");
          sb.append("<tr><td align=\"right\">").append(Msg.get("info.source")).append(":")
            .append("</td><td>/").append(props.get("viewSource", "")).append("</td></tr>");
        } else if (!ao.isFolder()) {
          sb.append("<tr><td align=\"right\">").append(Msg.get("info.size")).append(":")
            .append("</td><td>").append(DataSizeFormatter.groupByThousands(file.length()))
            .append(" bytes (").append(DataSizeFormatter.formatBytes(file.length())).append(")")
            .append("</td></tr>");
          try {
            if (ao.getCategory() == Category.image) {
              FileFilters.BasicImageInfo ii = ao.getImageInfo();
              sb.append("<tr><td align=\"right\">").append(Msg.get("info.dim")).append(":")
                .append("</td><td>").append(ii.width).append(" x ").append(ii.height)
                .append("</td></tr>");
            }
          } catch (IOException e) {
          }
        }
        sb.append("<tr><td align=\"right\">").append(Msg.get("info.location")).append(":")
          .append("</td><td>").append(LinkFile.targetOf(file)).append("</td></tr>");
        // Zero counts as "unknown", so the camera date and added date rows are left out; the
        // modified row is always written.
        if (ao.getCameraDate() != 0) {
          sb.append("<tr><td align=\"right\">").append(Msg.get("edit.cameraDateOrdering")).append(":")
            .append("</td><td>").append(getFormatter().format(new Date(ao.getCameraDate())))
            .append("</td></tr>");
        }
        if (ao.getWhenAdded() != 0) {
          sb.append("<tr><td align=\"right\">").append(Msg.get("info.added")).append(":")
            .append("</td><td>").append(getFormatter().format(new Date(ao.getWhenAdded())))
            .append("</td></tr>");
        }
        sb.append("<tr><td align=\"right\">").append(Msg.get("info.modified")).append(":")
          .append("</td><td>").append(getFormatter().format(new Date(ao.getLastModified())))
          .append("</td></tr>");
        sb.append("</table></html>");
        infoStatus.setToolTipText(sb.toString());
        MileNixObject.this.setToolTipText(null);
      }
    }

    /**
     * Builds its tooltip on demand and resyncs its own visibility at hover time, since filters can
     * change between status updates.
     */
    class JFiltersLabel extends JSilentLabel {
      public JFiltersLabel() {
        super(hasImageFiltersIcon);
        setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        setVisible(false);
      }

      @Override
      public String getToolTipText(MouseEvent event) {
        FilterList filterList = (FilterList)ao.getProperties().get("filterList");
        boolean hasFilters = (filterList != null && filterList.getPosition() > 0);
        hasImageFiltersStatus.setVisible(hasFilters);
        if (hasFilters) {
          List<MileNixImageFilter> filters = filterList.getFilters();
          StringBuilder buf = new StringBuilder();
          // Lists only the first position filters: with position 2 and filters A, B, C the tooltip
          // ends "(A, B)".
          for (int i = 0; i < filterList.getPosition(); i++) {
            if (i > 0) buf.append(", ");
            buf.append(filters.get(i).getName());
          }

          return Msg.get("ui.hasImageFiltersToolTip") + " (" + buf.toString() + ")";
        } else {
          // An empty string is returned when no filters are active.
          return "";
        }
      }
    }
  }
}
