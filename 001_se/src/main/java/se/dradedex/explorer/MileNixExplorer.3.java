package se.dradedex.explorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.TreeModel;

import net.milenix.browser.BrowserPanel;
import net.milenix.component.JCardPanel;
import net.milenix.jlibraw.RAWImageReadParam;
import net.milenix.jprint.JPrintDialog;
import net.milenix.projectgroups.JProjectGroupsPanel;
import net.milenix.undo.EditGroup;
import net.milenix.util.MonitoredWorkQueue;
import net.milenix.util.Work;
import net.milenix.views.AlphabeticalView;
import net.milenix.views.CustomFilterView;
import net.milenix.views.DateView;
import net.milenix.views.KeywordView;
import net.milenix.views.PlaceView;
import net.milenix.views.RecentlyAddedView;
import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.Hour;
import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JFadingText;
import se.dradedex.component.JGlassButton;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JPlainSlider;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.JTabButtonBar;
import se.dradedex.component.NonCollapsableJTree;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.WordList;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectImpl;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Attachments;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixManager;
import se.dradedex.milenix.JAudioClipPanel;
import se.dradedex.milenix.JWebLocationEditPanel;
import se.dradedex.milenix.LinkAlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TextEditor;
import se.dradedex.milenix.ThumbnailFileView;
import se.dradedex.milenix.TipOfTheDay;
import se.dradedex.milenix.Tracer;
import se.dradedex.milenix.structure.JAlphabeticalGroupingDialog;
import se.dradedex.milenix.structure.JCalendarGroupingDialog;
import se.dradedex.milenix.structure.JCreatorGroupingDialog;
import se.dradedex.milenix.structure.JDateGroupingDialog;
import se.dradedex.milenix.structure.JFlattenDialog;
import se.dradedex.milenix.structure.JKeywordGroupingDialog;
import se.dradedex.milenix.structure.JOrganizeDialog;
import se.dradedex.milenix.structure.JPlaceGroupingDialog;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * This is the explorer panel of a project frame: the folder tree, thumbnail view, edit and preview
 * cards, and the actions behind their menus and toolbars. It owns the clipboard contents it sets
 * and listens for property changes.
 */
public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

        static final KeyStroke backspace = KeyStroke.getKeyStroke( KeyEvent.VK_BACK_SPACE, 0 );
        static final KeyStroke delete = KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 );
        /**
         * These combine Alt with the platform's menu shortcut key (Ctrl, or Command on macOS).
         * They serve as accelerators for wrapping, flattening and the grouping actions.
         */
        static final KeyStroke ctrlAltW = KeyStroke.getKeyStroke( KeyEvent.VK_W, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlAltF = KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlAltA = KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlAltG = KeyStroke.getKeyStroke( KeyEvent.VK_G, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlAltP = KeyStroke.getKeyStroke( KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlAltK = KeyStroke.getKeyStroke( KeyEvent.VK_K, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlAltC = KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK  | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
        static final KeyStroke ctrlShiftN = KeyStroke.getKeyStroke( KeyEvent.VK_N, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );

        /**
         * A bare '-' with no modifier, used as the accelerator for excluding the selection.
         */
        static final KeyStroke minus = KeyStroke.getKeyStroke( '-' );
	static final KeyStroke ctrlPlus = KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke ctrlMinus = KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );
	static final KeyStroke ctrlZero = KeyStroke.getKeyStroke( KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() );

        /**
         * The parent frame for this explorer
         */
        public final MileNixFrame parent;

        AlbumObject currentFolder;
	ImageCache imageCache;
	private Point startingPoint;
	private JPrintDialog printDialog;
	private HistoryNavigator historyNavigator;

	@ToolTipText( "ui.zoom" )
	JSlider thumbZoomSlider;

	private final PropertyChangeListener orderingListener;

	private final PropertyChangeListener modelChangedListener;

	/**
	 * This stays null until settings are copied. Pasting before any copy writes null, the same as
	 * a reset.
	 */
	private RAWImageReadParam rawSettingsClipboard;

	private final ActionListener templateListener;

	@Text("add")
	@ToolTipText("ui.addImagesTooltip")
	@Icon("18x18/add-images_18.svg")
	@Shortcut("cmd shift A")
	public Action addAction;
	@Text(value = "ui.addFromDisk", postfix = "...")
	@Icon("16x16/disk.svg")
	Action addFromDiskAction;
	@Text(value = "ui.addFromPhone", postfix = "...")
	@Icon("16x16/smartphone.svg")
	Action addFromPhoneAction;
	@Text("ui.up")
	@Icon("16x16/folder-up.svg")
	public Action parentFolderAction;
	@Icon("16x16/filter.svg")
	@Text("edit.filterBar")
	public Action filterBarAction;
	@Text("ui.folderProperties")
	@Icon("16x16/properties-right.svg")
	public Action folderPropertiesAction;
	@Text("ui.showTarget")
	public Action showTargetAction;
	private JMenuItem showTargetMenuItem;
	@Text("ui.explore")
	@Icon("16x16/view-explore.svg")
	public Action explorerAction;
	public Action previewAction;
	@Text("ui.edit")
	@Icon("16x16/view-edit.svg")
	public Action propertiesAction;
	@Text("edit.folderThumbnail")
	@Icon("16x16/folderthumb.svg")
	private ToggleAction useAsFolderThumbnailAction;
	private Action convertLinkToCopyAction;
	@Text("edit.emptyPage")
	public Action newEmptyPageAction;
	@Text("edit.webLocation")
	@Icon("16x16/view-earth.svg")
	public Action newWebLocationAction;
	@Icon("18x18/new-folder_18.svg")
	public Action newFolderAction;
	@Text("ui.zoomIn")
	public Action zoomInAction;
	@Text("ui.zoomOut")
	public Action zoomOutAction;
	@Text("ui.reset")
	public Action resetZoomAction;
	public ToggleAction includeOriginalAction;
	@Text("edit.useOriginal")
	@ToolTipText("edit.useOriginalToolTip")
	public ToggleAction useOriginalAction;
	@Text("edit.rotateLeftToolTip")
	@ToolTipText("edit.rotateLeftToolTip")
	@Icon("16x16/rotate-left.svg")
	public Action rotateLeftAction;

	/**
	 * Creates the Swing components
	 *
	 * @param parent     The parent frame for this explorer
	 */
	public MileNixExplorer( MileNixFrame parent ) {
		// The explorer is registered in the context before anything else is built, so components
		// created below that ask the context for the explorer get this instance.
		MileNixContext.getInstance().setExplorer( this );
		startingPoint = new Point( 0, 0 );
		historyNavigator = new HistoryNavigator( this );
		// The thumbnail zoom runs from 30 to 170 and starts at 100. The zoom actions step by 10,
		// and reset returns to 100.
		thumbZoomSlider = new JPlainSlider( 30, 170, 100 );

		orderingListener = event -> {
			// This assumes currentFolder is set whenever the ordering changes.
			JFadingText fadingText = new JFadingText( Msg.get( "ui.orderingHint", currentFolder.getOrdering().toString() ), this );
			fadingText.install( MileNixContext.getInstance().getFrame() );

			updateOrderingMenus();
		};

		modelChangedListener = evt -> redraw();

		templateListener = new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Templates are looked up in the current skin's "templates" folder by the menu
				// item's name, which the page menu sets to the file name.
				File skinDir = Config.getConfig().chainedSkinsDir.getFile( MileNixExplorer.this.parent.engine.getSkin() );
				File templatesDir = new File( skinDir, "templates" );
				File templateFile = new File( templatesDir, ( ( JMenuItem ) e.getSource() ).getName() );
				try {
					// The same index places the page in the folder and its component in the view,
					// which keeps the two aligned.
					int insertIndex = MileNixExplorer.this.explorer.findInsertIndex();
					AlbumObject ao = MileNixExplorer.this.currentFolder.createPage( insertIndex, templateFile.getName(), templateFile );
					MileNixObject jao = MileNixExplorer.this.addJAO( insertIndex, ao );
					MileNixExplorer.this.explorer.validate();
					MileNixExplorer.this.explorer.repaint();
					MileNixExplorer.this.explorer.scrollRectToVisible( jao.getBounds() );
					jao.setRenaming();
				} catch( IOException ex ) {
					Debug.showErrorDialog( MileNixExplorer.this, ex );
				}
			}

		};

		addAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				Tracer.getInstance().trace( "add button clicked" );
				MileNixExplorer.this.explorer.closestObject = null;
				// A fresh chooser is created on every click, so approve listeners from earlier
				// clicks never accumulate.
				MileNixExplorer.this.addFileChooser = ChooserFactory.createFilesChooser( MileNixExplorer.this.parent );
				ChooserFactory.getMyPicturesDirectory().ifPresent( dir -> MileNixExplorer.this.addFileChooser.setCurrentDirectory( dir ) );
				MileNixExplorer.this.addFileChooser.setDialogTitle( Msg.get( "ui.addImagesTooltip" ) );
				MileNixExplorer.this.addFileChooser.setDialogType( JFileChooser.CUSTOM_DIALOG );
				MileNixExplorer.this.addFileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
				MileNixExplorer.this.addFileChooser.addActionListener( e1 -> {
					if( e1.getActionCommand().equals( JFileChooser.APPROVE_SELECTION ) ) {
						// The directory is remembered only on approve, under "initialPicturesPath"
						// in MileNix's user preferences.
						Preferences prefs = Preferences.userNodeForPackage( MileNix.class );
						prefs.put( "initialPicturesPath", MileNixExplorer.this.addFileChooser.getCurrentDirectory().getAbsolutePath() );
						File[] selectedFiles = MileNixExplorer.this.addFileChooser.getSelectedFiles();
						// An approve with no files selected adds nothing.
						if( selectedFiles != null && selectedFiles.length > 0 ) {
							List files = Arrays.asList( selectedFiles );
							MileNixExplorer.this.explorer.closestObject = null;
							// The add is deferred so it runs after the chooser's own approve
							// handling has finished.
							SwingUtilities.invokeLater( () -> MileNixExplorer.this.explorer.handleFileAdd( files ) );
						}
					}
				} );
				// Null restores the chooser's default file view.
				MileNixExplorer.this.addFileChooser.setFileView( MileNixExplorer.this.parent.preferencesWindow.thumbnailsInFileChooser.isSelected()
						? new ThumbnailFileView() : null );
				MileNixExplorer.this.addFileChooser.showDialog( MileNixExplorer.this.parent, Msg.get( "add" ) );
			}

		};
		addFromDiskAction = new AliasAction( addAction );
		addFromPhoneAction = new LambdaAction<>( () -> FileReceivingServer.show( this ) );

		parentFolderAction = new AbstractAction() {
			{
				// The action starts disabled, with Backspace as its accelerator.
				setEnabled( false );
				putValue( Action.ACCELERATOR_KEY, MileNixExplorer.backspace );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				// At the root folder there is no parent, so the action does nothing.
				if( MileNixExplorer.this.currentFolder != null && MileNixExplorer.this.currentFolder.getParent() != null ) {
					try {
						// JTree returns null when nothing is selected. The resulting exception
						// falls back to selecting the parent node directly.
						MileNixExplorer.this.tree.setSelectionPath( MileNixExplorer.this.tree.getSelectionPath().getParentPath() );
					} catch( Exception ex ) {
						MileNixExplorer.this.selectNode( MileNixExplorer.this.currentFolder.getParent() );
					}
				}
			}

		};

		filterBarAction = new AbstractAction() {
			{
				putValue( Action.SELECTED_KEY, false );
				putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ) );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				// The button or menu has already toggled SELECTED_KEY, and visibility follows it.
				// The keyword field gets focus only when the bar is shown.
				MileNixExplorer.this.filterBar.setVisible( ( Boolean ) getValue( Action.SELECTED_KEY ) );
				if( MileNixExplorer.this.filterBar.isVisible() ) {
					MileNixExplorer.this.filterBar.keywordsField.requestFocusInWindow();
				}
				MileNixExplorer.this.applyFilters();
				MileNixExplorer.this.updateStatusBar();
			}

		};

		folderPropertiesAction = new AbstractAction() {
			{
				putValue( Action.SELECTED_KEY, true );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				// When selected, the default split between the explorer and the property panel is
				// restored.
				if( getValue( Action.SELECTED_KEY ) == Boolean.TRUE ) {
					MileNixExplorer.this.explorerSplitPane.resetToPreferredSizes();
				} else {
					// Collapse the property panel through the divider's one-touch button
					BasicSplitPaneUI ui = ( BasicSplitPaneUI ) MileNixExplorer.this.explorerSplitPane.getUI();
					// Child 1 of the divider is its right-hand one-touch arrow, which exists only
					// when the split pane is one-touch expandable. Clicking it pushes the divider
					// right and hides folderPropertyPanel, the right component.
					JButton oneClick = ( JButton ) ui.getDivider().getComponent( 1 );
					oneClick.doClick();
				}
			}

		};

		showTargetAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject selected = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				// Non-link selections and links whose target is null do nothing.
				if( selected != null && selected.ao instanceof LinkAlbumObject ) {
					LinkAlbumObject link = ( LinkAlbumObject ) selected.ao;
					AlbumObject target = link.getTarget();
					if( target != null ) {
						MileNixExplorer.this.gotoPath( target.getPathFromRoot() );
					}
				}
			}

		};
		showTargetMenuItem = new JMenuItem( showTargetAction );

		explorerAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixExplorer.this.setExplorerView();
			}

		};

		previewAction = new AbstractAction() {
			{
				Config.getConfig().addPropertyChangeListener( "previewMode", evt -> {
					setEnabled( Config.PreviewMode.integrated == evt.getNewValue() );
					MileNixExplorer.this.setPreviewMode( ( Config.PreviewMode ) evt.getNewValue() );
				} );
				// setEnabled is overridden below, so the argument is ignored. This call only
				// computes the initial enabled state from the project and the preview mode.
				setEnabled( true );
			}

			// Enabled state follows the loaded project and preview mode, not the argument
			@Override
			public void setEnabled( boolean newValue ) {
				super.setEnabled( MileNixExplorer.this.isProjectLoaded()
						&& Config.getConfig().getPreviewMode() == Config.PreviewMode.integrated );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixExplorer.this.parent.actions.viewAlbumAction.actionPerformed( e );
			}

		};

		propertiesAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject jao = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				if( jao != null ) {
					// A null event marks a programmatic call, and pages then open in the edit view
					// like any other object. Only event-driven edits of web pages go to the text
					// editor.
					if( jao.ao.getCategory() == Category.webPage && e != null ) {
						if( jao.ao.getFile() instanceof LinkFile && ( ( LinkFile ) jao.ao.getFile() ).isDynamic() ) {
							// Dynamic link files need explicit confirmation before editing.
							// Cancel, or closing the dialog, aborts the edit.
							int answer = JOptionPane.showConfirmDialog( MileNixExplorer.this.parent, Msg.get( "ui.editingSkinFilesWarning" ), Msg.get( "ui.edit" ), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE );
							if( answer != JOptionPane.OK_OPTION )
								return;
						}
						TextEditor.openDocument( LinkFile.getResolvedTarget( jao.ao ) );
					} else {
						MileNixExplorer.this.setEditView( jao.ao );
					}
				} else {
					// When getSingleSelected returns null, the current folder is edited instead.
					MileNixExplorer.this.setEditView( MileNixExplorer.this.currentFolder );
				}
			}

		};

		useAsFolderThumbnailAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject jao = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				// This requires a single selected object that is an AlbumObjectImpl. Turning the
				// toggle off clears the folder's representing object rather than picking another.
				AlbumObjectImpl ao = ( AlbumObjectImpl ) jao.ao;
				MileNixExplorer.this.currentFolder.setRepresentingAlbumObject( isSelected() ? ao : null );
			}

		};

		convertLinkToCopyAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MonitoredWorkQueue queue = new MonitoredWorkQueue<>( MileNixExplorer.this, Msg.get( "edit.convertLinkToCopy" ) );
				MileNixExplorer.this.convertLinkToCopyFolder( MileNixExplorer.this.explorer.listSelectedAlbumObjects(), queue );
				// Blocks until every queued conversion is done, so the folder is reloaded only
				// after all of them have finished.
				queue.awaitCompletion();
				MileNixExplorer.this.currentFolder.invalidate();
				MileNixExplorer.this.refreshCurrentNode();
				MileNixExplorer.this.viewFolder( MileNixExplorer.this.currentFolder );
			}

		};

		newEmptyPageAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				try {
					int insertIndex = MileNixExplorer.this.explorer.findInsertIndex();
					// The new page is named from the localized "edit.newPage" text plus a .htt
					// extension, and then put into rename mode.
					AlbumObject ao = MileNixExplorer.this.currentFolder.createPage( insertIndex, Msg.get( "edit.newPage" ) + ".htt" );
					MileNixObject jao = MileNixExplorer.this.addJAO( insertIndex, ao );
					MileNixExplorer.this.explorer.validate();
					MileNixExplorer.this.explorer.repaint();
					MileNixExplorer.this.explorer.scrollRectToVisible( jao.getBounds() );
					jao.setRenaming();
				} catch( IOException ex ) {
					Debug.showErrorDialog( MileNixExplorer.this, ex );
				}
			}

		};

		newWebLocationAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				JWebLocationEditPanel.openDialog( MileNixExplorer.this.parent, MileNixExplorer.this.currentFolder, MileNixExplorer.this.explorer.findInsertIndex() );
			}

		};

		newFolderAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, MileNixExplorer.ctrlShiftN );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				try {
					int insertIndex = MileNixExplorer.this.explorer.findInsertIndex();
					// With shift held in a non-custom ordering, let the folder decide the position
					int ii = !MileNixExplorer.this.currentFolder.getOrdering().equals( AlbumObject.Ordering.custom )
							&& ( e.getModifiers() & ActionEvent.SHIFT_MASK ) != 0 ? -1 : insertIndex;
					AlbumObject ao = MileNixExplorer.this.currentFolder.createFolder( ii, Msg.get( "edit.newFolder" ) );
					// The component is inserted at insertIndex even when the folder was allowed to
					// choose its own position (ii is -1).
					MileNixObject jao = MileNixExplorer.this.addJAO( insertIndex, ao );
					MileNixExplorer.this.explorer.validate();
					MileNixExplorer.this.explorer.repaint();
					MileNixExplorer.this.refreshCurrentNode();
					jao.setRenaming();
					// Scrolling is deferred to a later event, after the tree refresh and the
					// switch to rename mode.
					SwingUtilities.invokeLater( () -> MileNixExplorer.this.explorer.scrollRectToVisible( jao.getBounds() ) );
				} catch( IOException ex ) {
					Debug.showErrorDialog( MileNixExplorer.this, ex );
				}
			}

		};

		zoomInAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, MileNixExplorer.ctrlPlus );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				// The slider clamps values. From 165, one step gives 170, and further steps stay
				// at 170.
				MileNixExplorer.this.thumbZoomSlider.setValue( MileNixExplorer.this.thumbZoomSlider.getValue() + 10 );
			}

		};

		zoomOutAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, MileNixExplorer.ctrlMinus );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				// From 35, one step gives 30, and further steps stay at 30.
				MileNixExplorer.this.thumbZoomSlider.setValue( MileNixExplorer.this.thumbZoomSlider.getValue() - 10 );
			}

		};

		resetZoomAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, MileNixExplorer.ctrlZero );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixExplorer.this.thumbZoomSlider.setValue( 100 );
			}

		};

		useOriginalAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Using the original and including the original are exclusive. Turning this on
				// clears includeOriginalAction and runs its handler, so that action's side effects
				// happen too.
				if( isSelected() ) {
					MileNixExplorer.this.includeOriginalAction.setSelected( false );
					MileNixExplorer.this.includeOriginalAction.actionPerformed( e );
				}
				List<MileNixObject> list = MileNixExplorer.this.getSelectMileNixObjects();
				for( MileNixObject jao : list ) {
					Category cat = jao.ao.getCategory();
					// Only images and videos are changed; other selected objects are skipped.
					if( cat != Category.image && cat != Category.video ) {
						continue;
					}
					try {
						jao.ao.setUseOriginal( isSelected() );
					} catch( IOException ex ) {
						Debug.showFriendlyErrorDialog( MileNixExplorer.this, ex );
					}
				}
			}

		};

		rotateLeftAction = new LambdaAction<>( e1 -> adjustOrientation( false ) ).track();
		rotateRightAction = new LambdaAction<>( e1 -> adjustOrientation( true ) ).track();
		flipAction = new LambdaAction<>( e1 -> flip() ).track();

		cutAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ) );
				setEnabled( false );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				List<MileNixObject> selected = MileNixExplorer.this.getSelectMileNixObjects();
				// Cut only marks a pending move, and the clipboard is filled only when something
				// is selected. A later paste completes the move instead of copying.
				MileNixExplorer.this.explorer.initiateMove( selected );
				if( selected.size() > 0 ) {
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents( new AlbumObjectTransferable( MileNixExplorer.this.explorer.listSelectedAlbumObjects() ), MileNixExplorer.this );
				}
			}

		};

		copyAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ) );
				setEnabled( false );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Copy cancels any pending cut, so the next paste copies.
				MileNixExplorer.this.explorer.resetMove();
				List<MileNixObject> selected = MileNixExplorer.this.getSelectMileNixObjects();
				if( selected.size() > 0 ) {
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents( new AlbumObjectTransferable( MileNixExplorer.this.explorer.listSelectedAlbumObjects() ), MileNixExplorer.this );
				}
			}

		};

		backAction = new AliasAction( historyNavigator.backAction ) {
			{
				putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK ) );
			}
		};

		forwardAction = new AliasAction( historyNavigator.forwardAction ) {
			{
				putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK ) );
			}
		};

		pasteAction = new AbstractAction() {
			{
				putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() ) );
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Paste enablement follows changes in the clipboard's available flavors.
				clipboard.addFlavorListener( fl -> MileNixExplorer.this.flavorChange() );
				// The first check is deferred until after construction. An IllegalStateException,
				// thrown when the clipboard is unavailable, or a NullPointerException from it is
				// ignored; later changes arrive through the flavor listener.
				SwingUtilities.invokeLater( () -> {
					try {
						MileNixExplorer.this.flavorChange();
					} catch( IllegalStateException | NullPointerException e1 ) {
					}
				} );
			}

			@Override
			public void actionPerformed( ActionEvent e ) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				Transferable t = clipboard.getContents( MileNixExplorer.this.explorer );
				try {
					// A pending cut takes precedence over whatever the clipboard holds.
					if( MileNixExplorer.this.explorer.isMoveInitiated() ) {
						MileNixExplorer.this.explorer.completeMove();
						return;
					}
					// File lists placed on the system clipboard are added as new files.
					if( t.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
						List files = ( List ) t.getTransferData( DataFlavor.javaFileListFlavor );
						MileNixExplorer.this.explorer.handleFileAdd( files );
						return;
					}
					// A copied field value is written into every selected object. More than one
					// target needs a Yes in the confirmation dialog.
					if( clipboard.isDataFlavorAvailable( DetailsEditor.fieldFlavor ) ) {
						DetailsEditor.FieldClip clip = ( DetailsEditor.FieldClip ) t.getTransferData( DetailsEditor.fieldFlavor );
						DetailsEditor.ReadWriteField field = clip.field;
						int selectionCount = MileNixExplorer.this.explorer.selectionModel.getSelectionCount();
						if( selectionCount > 1 ) {
							int answer = JOptionPane.showConfirmDialog( MileNixExplorer.this,
									Msg.get( "ui.multipleOperationConfirmation", ( String ) getValue( Action.NAME ), Integer.valueOf( selectionCount ) ),
									( String ) getValue( Action.NAME ), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
							if( answer != JOptionPane.YES_OPTION ) {
								return;
							}
						}
						MileNixExplorer.this.explorer.forSelected( field.type.toString(), jao -> field.saver.accept( jao.ao, clip.stringValue ) );
					}
				} catch( IOException | UnsupportedFlavorException ex ) {
					Debug.showStackTraceDialog( MileNixExplorer.this, ex );
					ex.printStackTrace();
				}
			}

		};

		attachAudioClipAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject selected = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				if( selected != null ) {
					// Each audio action builds a fresh panel for the single selected object. With
					// no single selection it does nothing.
					JAudioClipPanel panel = new JAudioClipPanel( selected.ao, MileNixExplorer.this.parent );
					panel.attachAudioClip();
				}
			}

		};

		recordAudioClipAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject selected = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				if( selected != null ) {
					JAudioClipPanel panel = new JAudioClipPanel( selected.ao, MileNixExplorer.this.parent );
					panel.activate();
					panel.prepareForRecord();
				}
			}

		};

		playAudioClipAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject selected = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				if( selected != null ) {
					JAudioClipPanel panel = new JAudioClipPanel( selected.ao, MileNixExplorer.this.parent );
					panel.activate();
					panel.play();
				}
			}

		};

		deleteAudioClipAction = new LambdaAction<>( () -> deleteAttachements( Attachments.Type.AUDIO ) );

		attachImageAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject selected = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				if( selected != null ) {
					Attachments att = selected.ao.getAttachments();
					FileChooser chooser = ChooserFactory.createFileChooser( MileNixExplorer.this.parent );
					ChooserFactory.getMyPicturesDirectory().ifPresent( dir -> chooser.setCurrentDirectory( dir ) );
					chooser.setFileFilter( new FileNameExtensionFilter( "Images", "jpg", "jpeg", "png", "svg", "gif",
							"avif", "heic", "webp", "tif", "tiff" ) );
					int answer = chooser.showOpenDialog( MileNixExplorer.this.parent );
					if( answer == JFileChooser.APPROVE_OPTION ) {
						File f = chooser.getSelectedFile();
						// Passing true creates the attachments folder if needed. The image is
						// scaled to fit 2000×2000 and saved there under its original file name.
						File dest = new File( att.getAttachmentsDir( true ), f.getName() );
						try {
							new AlbumImage( f, MileNixExplorer.this.parent.engine ).scaleToFit( new Dimension( 2000, 2000 ) ).saveImage( dest );
							att.set( dest, Attachments.Type.IMAGE );
						} catch( IOException ex ) {
							Debug.showErrorDialog( MileNixExplorer.this.parent, ex );
						}
					}
				}
			}

		};

		deleteAttachedImageAction = new LambdaAction<>( () -> deleteAttachements( Attachments.Type.IMAGE ) );
		revealAudioAttachment = new LambdaAction<>( () -> revealAttachment( Attachments.Type.AUDIO ) );
		revealImageAttachment = new LambdaAction<>( () -> revealAttachment( Attachments.Type.IMAGE ) );

		copyRAWSettingsAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixObject jao = MileNixExplorer.this.explorer.selectionModel.getSingleSelected();
				if( jao != null ) {
					try {
						// Only RAW images are copied; anything else leaves the clipboard
						// unchanged.
						if( jao.ao.getCategory() == Category.image && jao.ao.getImageInfo().isRaw() ) {
							MileNixExplorer.this.setRAWSettingsClipboard( ( ( AlbumObjectImpl ) jao.ao ).getRAWSettings() );
						}
					} catch( IOException ex ) {
						Debug.showErrorDialog( MileNixExplorer.this.parent, ex );
					}
				}
			}

		};

		pasteRAWSettingsAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixExplorer.this.explorer.forSelected( Msg.get( "ui.pasteRAWSettings" ), jao -> {
					if( jao.ao.getCategory() == Category.image && jao.ao.getImageInfo().isRaw() ) {
						( ( AlbumObjectImpl ) jao.ao ).setRAWSettings( MileNixExplorer.this.rawSettingsClipboard );
					}
				} );
				// The cache is cleared so previews are rebuilt with the new RAW settings.
				MileNixExplorer.this.imageCache.clear();
			}

		};

		resetRAWSettingsAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixExplorer.this.explorer.forSelected( Msg.get( "ui.pasteRAWSettings" ), jao -> {
					if( jao.ao.getCategory() == Category.image && jao.ao.getImageInfo().isRaw() ) {
						( ( AlbumObjectImpl ) jao.ao ).setRAWSettings( null );
					}
				} );
				// The cache is cleared so previews are rebuilt without the reset settings.
				MileNixExplorer.this.imageCache.clear();
			}

		};

		selectExcludedAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				MileNixExplorer.this.explorer.selectionModel.selectExcluded();
			}

		};

		detailsLabelTypeAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				Config.getConfig().setLabelType( Config.LabelType.details );
			}

		};

		captionLabelTypeAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				Config.getConfig().setLabelType( Config.LabelType.caption );
			}

		};

		titleLabelTypeAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				Config.getConfig().setLabelType( Config.LabelType.title );
			}

		};

		fileNameLabelTypeAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				Config.getConfig().setLabelType( Config.LabelType.fileName );
			}

		};

		keywordsLabelTypeAction = new ToggleAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				Config.getConfig().setLabelType( Config.LabelType.keywords );
			}

		};

		applyOrderingToSubFoldersAction = new AbstractAction() {

			@Override
			public void actionPerformed( ActionEvent e ) {
				// Settings are read from cf, the current folder. They are copied to every
				// descendant folder whose directory still exists, and invalidate makes each folder
				// apply them.
				AlbumObject cf = MileNixExplorer.this.getCurrentFolder();
				// The stream is parallel, so the forEach body may run on several threads at once.
				Work.on( MileNixExplorer.this.currentFolder.getDescendants().parallelStream() )
						.filter( ao -> ao.isFolder() && ao.getFile().exists() ).titled( Msg.get( "ui.applyToSubFolders" ) )
						.forEach( ao -> {
							ao.setOrdering( cf.getOrdering() );
							ao.setFolderOrdering( cf.getFolderOrdering() );
							ao.setFoldersFirst( cf.isFoldersFirst() );
							ao.setReverseOrdering( cf.isReverseOrdering() );
							ao.setReverseFolderOrdering( cf.isReverseFolderOrdering() );
							ao.invalidate();
						} ).showResult();
			}

		};

		labelTypeButtonGroup = new JRoundedToggleButtonGroup( detailsLabelTypeAction, fileNameLabelTypeAction,
				titleLabelTypeAction, captionLabelTypeAction, keywordsLabelTypeAction );
		attachementsMenu = new JMenu();
		representingImageMenu = new JMenu();
		audioClipMenu = new JMenu();
		rawSettingsMenu = new JMenu();
		labelTypeSubMenu = new JMenu();
		ratingSubMenu = new JMenu();
		flagSubMenu = new JMenu();
		splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
		treeScrollPane = new JScrollPane();
		explorerScrollPane = new JScrollPane();
		tree = new NonCollapsableJTree( ( TreeModel ) null );
		viewPanel = new JCardPanel();
		viewModeBar = new JTabButtonBar();
		previewButton = viewModeBar.createToggleButton( previewAction );
		notificationPanel = new JPanel( new BorderLayout() );
		explorerCard = new JPanel( new BorderLayout() );
		previewWindow = new JPreviewWindow();
		sharePanel = new JSharePanel( MileNixContext.getInstance() );
		leftPanel = new JPanel( new BorderLayout() );
		knownKeywords = new WordList();
		tagPicker = new JTagPicker( knownKeywords.getModel() );
		toolBar = new JCleanToolBar();
		filterBar = new JFilterBar( this );
		folderPropertyPanel = new JFolderPropertyPanel( this );
		addressBar = new JAddressBar( this );
		// The explorer scroll pane sits on the left and the folder property panel on the right.
		// folderPropertiesAction depends on this order when it collapses the panel.
		explorerSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, explorerScrollPane, folderPropertyPanel );
		albumsPanel = new JPanel( new BorderLayout() );
		rightPanel = new JPanel( new BorderLayout() );
		topPanel = new JPanel( new BorderLayout() );
		explorerPopup = new JPopupMenu();
		componentPopup = new JPopupMenu();
		brokenLinkPopup = new JPopupMenu();
		treeNodePopup = new JPopupMenu();
		templatesMenu = new JMenu();
		viewsMenu = new JMenu();

		newRecentlyAddedViewAction = new LambdaAction<>( e1 -> createView( new RecentlyAddedView(), Msg.get( "view.recentlyAddedFolderName" ) ) );
		newAlphabeticalViewAction = new LambdaAction<>( e1 -> createView( new AlphabeticalView(), Msg.get( "view.alphabeticalFolderName" ) ) );
		newDateViewAction = new LambdaAction<>( e1 -> createView( new DateView(), Msg.get( "view.dateFolderName" ) ) );
		newKeywordsViewAction = new LambdaAction<>( e1 -> createView( new KeywordView(), Msg.get( "view.keywordFolderName" ) ) );
		newPlaceViewAction = new LambdaAction<>( e1 -> createView( new PlaceView(), Msg.get( "view.placeFolderName" ) ) );
		newCustomFilterViewAction = new LambdaAction<>( e1 -> createView( new CustomFilterView(), Msg.get( "view.customFilter" ) ) );

		componentOrganizeMenu = new JMenu();
		orderSelectedByMenu = new JMenu();
		explorerViewsMenu = new JMenu();
		explorerOrganizeMenu = new JMenu();
		extensionsMenu = new JMenu();
		skinContextMenu = new JMenu();
		glassButton = new JGlassButton();

		excludeSelectedAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> list = getSelectMileNixObjects();
			MileNixObject first = list.isEmpty() ? null : list.get( 0 );
			// Toggle based on the state of the first selected object
			boolean include = first == null || !first.isIncluded();
			AlbumSynchronizer sync = new AlbumSynchronizer( parent().engine );
			explorer.forSelected( Msg.get( "edit.exclude" ), jao -> {
				// Objects being excluded are first passed to the synchronizer's delete.
				if( !include ) {
					sync.delete( jao.ao );
				}
				jao.setIncluded( include );
				applyFilter( jao );
			} );
			// The tree is repainted so it shows the changed inclusion state.
			tree.repaint();
		} ).track().accelerator( minus );

		wrapInFolderAction = new LambdaAction<>( e1 -> {
			Tracer.getInstance().trace( "Wrap in folder" );
			// All edits inside the block belong to one EditGroup, which is closed even when an
			// IOException leaves the block early.
			try( EditGroup editGroup = new EditGroup( Msg.get( "edit.wrapInFolder" ) ) ) {
				List<MileNixObject> selected = getSelectedOrAll();
				// The new folder takes the position closest to the selection, computed before any
				// object is moved.
				int insertIndex = getClosestIndex( selected );
				AlbumObject ao = currentFolder.createFolder( insertIndex, Msg.get( "edit.newFolder" ) );
				MileNixObject newFolder = addJAO( insertIndex, ao );
				newFolder.setRenaming();
				for( MileNixObject jao : selected ) {
					jao.ao.moveTo( newFolder.ao );
					explorer.remove( jao );
				}
				// The folder is invalidated after the moves so it reloads its new contents.
				newFolder.ao.invalidate();
				explorer.validate();
				explorer.repaint();
				refreshCurrentNode();
				explorer.scrollRectToVisible( newFolder.getBounds() );
			} catch( IOException ex ) {
				Debug.showErrorDialog( this, ex );
			}
		} ).track().accelerator( ctrlAltW );

		flattenAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JFlattenDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track().accelerator( ctrlAltF );

		groupAlphabeticallyAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JAlphabeticalGroupingDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track().accelerator( ctrlAltA );

		groupByDateAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JDateGroupingDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track().accelerator( ctrlAltG );

		groupByPlaceAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JPlaceGroupingDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track().accelerator( ctrlAltP );

		groupByKeywordsAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JKeywordGroupingDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track().accelerator( ctrlAltK );

		groupByCreatorAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JCreatorGroupingDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track().accelerator( ctrlAltC );

		groupByCalendarAction = new LambdaAction<>( e2 -> {
			List<MileNixObject> selectedJAO = getSelectedOrAll();
			List<AlbumObject> selected = selectedJAO.stream().map( jao -> jao.ao ).collect( Collectors.toList() );
			int insertIndex = getClosestIndex( selectedJAO );
			JOrganizeDialog dialog = new JCalendarGroupingDialog( parent(), selected, currentFolder, insertIndex );
			dialog.setVisible( true );
		} ).track();

		shuffleSelectedAction = new RearrangeSelectedAction() {

			@Override
			protected void rearrange( ActionEvent e, List<MileNixObject> selected ) {
				// The passed list is shuffled in place.
				Collections.shuffle( selected );
			}

		};

		printAction = new LambdaAction<>( e1 -> {
			// The print dialog is created once and reused; only its title changes, depending on
			// whether anything is selected.
			if( printDialog == null ) {
				printDialog = new JPrintDialog( parent().context );
				printDialog.setLocationRelativeTo( parent() );
			}
			if( explorer.getSelectedAlbumObjects().length > 0 ) {
				printDialog.setTitle( Msg.get( "print.printSelected" ) );
			} else {
				printDialog.setTitle( Msg.get( "print.print" ) );
			}
			printDialog.setVisible( true );
		} ).track();

		addButton = new JMenuButton( addAction ) {

			@Override
			protected void onShowMenu() {
				// The menu is rebuilt on every show, so it lists the plugin context's import
				// actions as they are at that moment.
				menu.removeAll();
				menu.add( MileNixExplorer.this.addFromDiskAction );
				menu.add( MileNixExplorer.this.addFromPhoneAction );
				menu.addSeparator();
				for( Action a : MileNixContext.getInstance().getPluginContext().getImportActions() ) {
					menu.add( a );
				}
			}

		};

		newViewButton = new JMenuButton() {
			{
				menu.setName( Msg.get( "ui.newView" ) );
				addMouseListener( new MouseAdapter() {

					@Override
					public void mouseEntered( MouseEvent e ) {
						TipOfTheDay.showSpeechBubble( MileNixExplorer.this.newViewButton, new Hour( 3 ), Msg.get( "ui.viewsHint" ), 15 );
					}

				} );
			}

			@Override
			protected void onShowMenu() {
				menu.removeAll();
				menu.add( MileNixExplorer.this.newRecentlyAddedViewAction );
				menu.add( MileNixExplorer.this.newAlphabeticalViewAction );
				menu.add( MileNixExplorer.this.newDateViewAction );
				menu.add( MileNixExplorer.this.newPlaceViewAction );
				menu.add( MileNixExplorer.this.newKeywordsViewAction );
				menu.add( MileNixExplorer.this.newCustomFilterViewAction );
			}

		};

		newPageButton = new JMenuButton() {
			{
				menu.setName( Msg.get( "edit.newPage" ) );
			}

			@Override
			protected void onShowMenu() {
				File skinDir = Config.getConfig().chainedSkinsDir.getFile( MileNixExplorer.this.parent.engine.getSkin() );
				File templatesDir = new File( skinDir, "templates" );
				menu.removeAll();
				menu.add( MileNixExplorer.this.newWebLocationAction );
				// This is re-evaluated every time the menu opens, before the item is added.
				MileNixExplorer.this.newEmptyPageAction.setEnabled( MileNixExplorer.this.isFullSiteSupport() );
				menu.add( MileNixExplorer.this.newEmptyPageAction );
				if( templatesDir.exists() ) {
					menu.addSeparator();
					for( File f : templatesDir.listFiles( new TemplateFilter() ) ) {
						JMenuItem item = new JMenuItem( f.getName() );
						// templateListener resolves the template file from this name, so it must
						// stay the plain file name.
						item.setName( f.getName() );
						item.addActionListener( MileNixExplorer.this.templateListener );
						menu.add( item );
					}
				}
			}

		};

		draggingObjects = false;

		rootNameChangeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange( PropertyChangeEvent pce ) {
				// Renaming the root renames the image directory. On failure an error is shown, and
				// the new name is not rolled back here.
				String newName = pce.getNewValue().toString();
				try {
					MileNixExplorer.this.parent.renameImageDirectory( newName );
				} catch( IOException ex ) {
					Debug.showErrorDialog( MileNixExplorer.this.parent, ex );
				}
			}

		};

		// The field is assigned only here, after most components have been built. Constructors
		// that run above this line must not read parent during construction, because it is still
		// null. These include the filter bar, folder property panel, address bar and share panel.
		this.parent = parent;
		this.browserPanel = new BrowserPanel( parent.context, previewWindow );
		this.albumManager = new MileNixManager( parent.context, tree );
		this.projectGroupsPanel = new JProjectGroupsPanel( this );
		this.explorer = new JExplorerPanel( this );
		this.welcomePanel = new JWelcomePanel( this );
		this.editor = new JEditPanel( this );
		this.peekPanel = new JPeekPanel( explorer );
		previewWindow.addWindowListener( new WindowAdapter() {

                    @Override
                    public void windowClosing( WindowEvent e ) {
                        // Closing the preview window disposes the browser panel.
                        browserPanel.dispose();
                    }

		} );

		// A default size is set only when no bounds were saved: two thirds of the screen width,
		// capped at 1024, and the full screen height. A 1920×1080 screen gives 1024×1080; a
		// 1366×768 screen gives 910×768, using integer division.
		Rectangle bounds = previewWindow.getGraphicsConfiguration().getBounds();
		if (WindowUtilities.getSavedBounds(previewWindow) == null)
			previewWindow.setSize( Math.min( bounds.width * 2/3, 1024 ), bounds.height );

		new ExplorerTreeTransferHandler( tree, albumManager.getAlbumRootComponent(), this );

		try {
			// Failures in init are only printed. Construction continues with whatever init managed
			// to set up.
			init();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		enableEvents( AWTEvent.WINDOW_EVENT_MASK );

		// The listener walks up the parents to find the MileNixObject that hosts the glass button.
		// If there is none, the click does nothing.
		glassButton.addActionListener( event -> {
                    // Find the MileNixObject that hosts the glass button
                    Container c = glassButton.getParent();
                    while( c != null ) {
                        if( c instanceof MileNixObject )
                            break;

                        c = c.getParent();
                    }

                    if( c != null ) {
                        MileNixObject jao = ( MileNixObject ) c;
                        // An unselected host becomes the only selection, so the popup acts on it
                        // rather than on an earlier selection.
                        if (!jao.isSelected()) {
                            explorer.selectionModel.deselectAll();
                            jao.setSelected(true);
                            explorer.selectionModel.setFocusedObject(jao);
                        }
                        // This synthetic event is marked as a popup trigger and positioned at the
                        // button's centre, so maybeShowPopup opens the component menu.
                        maybeShowPopup(new MouseEvent(jao, 0, System.currentTimeMillis(), 3, glassButton.getWidth()/2, glassButton.getHeight()/2, 1, true), componentPopup);
                    }
                } );
                glassButton.setVisible( false );

		// The render thread is started last, after init and all listeners have been set up.
		renderThread = new RenderThread();
		renderThread.start();
	}

}
