/*
 * Provides the side panel where the user picks a skin and a style and starts the make, publish and
 * preview actions of the main frame. Choosing a skin runs skinSelectedActionListener, which
 * switches the engine to that skin, refills the style list from the skin's styles folder, applies
 * hints or saved skin defaults, and disables the controls the skin lists as unused. If the skin
 * declares a main class or ships an onload script, that code runs on a daemon thread under a
 * shared monitor. loadCounter and the frame's configureCounter count each load until it ends.
 * Choosing a style applies that style's hint file. The publish popup is rebuilt from the account
 * profiles whenever they change.
 */
package se.dradedex.milenix;

import digfx.util.FXBinder;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Parent;

import javax.script.ScriptException;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.milenix.util.Profiler;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JFallbackLabel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MarginIcon;
import se.dradedex.io.ChainedSkinsDirectory;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.AliasAction;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WorkCounter;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Every engine, window and status-bar access goes through the parent frame, and init wraps the
 * frame's actions, so the frame's actions object must exist before this panel is constructed.
 */
public class JMainSettingsPanel extends JPanel implements JComponentHolder {
  private MileNixFrame parent;

  /**
   * Accepts a file only when it is a directory, so a listing filtered with it holds subfolders and
   * no plain files.
   */
  static class DirectoryFilter implements FileFilter {
    public boolean accept( File file ) {
      return file.isDirectory();
    }
  }

  @Text("ui.skinAndStyle")
  JLabel skinAndStyleLabel = new JFallbackLabel();
  /**
   * Picking the moreSkins sentinel entry opens the online skins page in a browser instead of
   * selecting it. The combo therefore keeps its current skin and no skin-change event fires. The
   * browser is opened later on the event thread, and an IOException from it is only logged.
   */
  JComboBox skin = new JSmartComboBox(new SkinComboBoxModel()) {
    @Override
    public void setSelectedItem(Object anObject) {
      if (anObject == SkinComboBoxModel.moreSkins) {
        SwingUtilities.invokeLater(() -> {
          try {
            BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl() +
                    "/?utm_source=client&utm_medium=downloadSkinsLink&utm_campaign=skinChooser");
          } catch (IOException ex) {
            Logger.getLogger(JMainSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
          }
        });
      } else {
        super.setSelectedItem(anObject);
      }
    }
  };
  /**
   * The annotations give the message keys and icon paths for these actions. The fields stay null
   * until init wraps the frame's own actions in AliasAction instances.
   */
  @Text("ui.makeAlbum")
  @ToolTipText("ui.makeInBackground")
  @Icon("20x20/btn-make-bg.svg")
  Action makeInBackgroundAction;
  @Text("ui.upload")
  @ToolTipText("ui.uploadInBackground")
  @Icon("20x20/btn-upload-bg.svg")
  Action uploadInBackgroundAction;

  @Icon("20x20/btn-make.svg")
  Action makeAction;
  @Icon("20x20/btn-upload.svg")
  Action uploadAction;

  JComboBox style = new JSmartComboBox();

  JLinkLabel moreSkinsLink = new JLinkLabel();


  /**
   * The two build-mode choices: rebuild only what changed, or rebuild everything. Both are placed
   * in the appendImages group below.
   */
  private JRadioButton makeChanges = new JRadioButton();
  private JRadioButton makeAll = new JRadioButton();

  /**
   * This instance initializer can use makeChanges and makeAll because they are declared, and so
   * initialized, above it. The action commands "true" and "false" let a reader of the group's
   * selection treat it as an "only changes" flag. makeAll starts out selected.
   */
  public ButtonGroup appendImages = new ButtonGroup() {{
    this.add(makeChanges);
    this.add(makeAll);

    makeAll.setSelected(true);
    makeChanges.setActionCommand("true");
    makeAll.setActionCommand("false");
  }};
  private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel(new MigLayout());
  public JPopupButton makeAlbumButton;
  private JPopupButton publishButton;
  JButton previewButton;
  private JButton previewRemoteButton;
  private JButton settingsButton;


  /**
   * Replaced each time the frame's rootFolder changes. It updates the published-state actions
   * whenever a property of the current root folder changes.
   */
  private PropertyChangeListener rootPropertyListener;
  /**
   * Rescans the skin directories when the pointer enters the combo's first child component. Skins
   * installed since the last scan then appear before the user opens the list.
   */
  private MouseListener skinsScanner = new MouseAdapter() {
    @Override
    public void mouseEntered(MouseEvent e) {
      scanSkins();
    }
  };

  /**
   * Shared by the skin and style combos. The frame's preview panel is shown while either popup is
   * open and hidden again when the popup closes.
   */
  private PopupMenuListener skinPreviewer = new PopupMenuListener() {
    public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
      parent.setSkinGlassPane();
      parent.setPreviewImage();
      parent.previewPanel.setVisible(true);
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
      parent.previewPanel.setVisible(false);
    }

    public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
    }
  };
  /**
   * The most recent skin-loading thread. interruptSkinLoading aborts it if it is still running
   * before a new one replaces it.
   */
  SkinLoadingThread scheduledOnLoadThread;


  /**
   * Runs when the skin combo's selection changes. It reconfigures the engine and UI for the new
   * skin in a fixed order: abort the old load, start the counters, set the skin, rebuild the style
   * list and control states, apply hints or defaults, then run the skin's own code. Every path
   * must finish with workDone on both counters, or isLoadingSkin stays true.
   */
  ActionListener skinSelectedActionListener = new ActionListener() {
    public void actionPerformed( ActionEvent e ) {
      parent.albumExplorer.updateStatusBar();
      // The old skin and its family are read before setSkin replaces them. A skin without a
      // skinFamily property counts as its own family; for example, old skin "A" with no such
      // property gives family "A".
      String oldSkin = parent.engine.getSkin();
      SkinProperties oldSkinProperties = parent.engine.getSkinProperties();
      String oldFamily = oldSkinProperties.getProperty( "skinFamily", oldSkin );
      // The abort comes before the counters are raised, so the aborted load's own workDone calls
      // cannot end the count for this new load.
      parent.abortCurrentSkinLoading();
      loadCounter.workStarted();
      parent.configureCounter.workStarted();
      NameValue<SkinInfo> selectedSkin = (NameValue<SkinInfo>)skin.getSelectedItem();
      parent.engine.setSkin( selectedSkin.name );
      Tracer.getInstance().trace( "skin selected", selectedSkin.name );
      parent.fireSkinChanged( new MileNixEvent( this ) );
      checkForSkinUpdate();

      // Clears the previous skin's custom settings UI before the new skin's code can install its
      // own.
      parent.setSkinUI( (ControlPanel)null );


      // The style listener is detached while the list is emptied and refilled. Otherwise each
      // change would run styleChanged and apply hints for a style the user never chose.
      Object selectedStyle = style.getSelectedItem();

      style.removeActionListener( styleSelectedActionListener );
      style.removeAllItems();
      File skinDir = parent.engine.getSkinDir();

      SkinProperties sp = parent.engine.getSkinProperties();

      parent.settingsWindow.thumbnailLayoutPanel.setEnabled( sp.isEnableThumbnailLayout() );
      parent.settingsWindow.thumbnailLayoutPanel.setToolTipText( sp.isEnableThumbnailLayout() ? "" : Msg.get( "ui.notUsedBySkin" ) );

      // Slide pages are offered only when the skin has a slide.htt template that exists and is not
      // empty.
      File slideTemplateFile = new File( skinDir, "slide.htt" );
      parent.settingsWindow.slides.setEnabled(  slideTemplateFile.exists() && slideTemplateFile.length()>0 );

      // These two controls have their enabled state set just above. Removing them here stops
      // handleUIDisabling from restoring older values over them; the old skin's veto on them goes
      // here instead, and the slides get back their tooltip.
      if( disabledControls.containsKey( "thumbnailLayoutPanel" ) ) {
        ComponentUtilities.removeEnabledVeto( parent.settingsWindow.thumbnailLayoutPanel, parent );
      }
      disabledControls.remove( "thumbnailLayoutPanel" );
      if( disabledControls.containsKey( "slides" ) ) {
        ComponentUtilities.removeEnabledVeto( parent.settingsWindow.slides, parent );
        parent.settingsWindow.slides.setToolTipText( disabledControls.get( "slides" ) );
      }
      disabledControls.remove( "slides" );
      // Runs after the two entries above are dropped, so its restore pass leaves
      // thumbnailLayoutPanel and slides alone and only handles the controls named by the new skin.
      handleUIDisabling( sp );

      parent.settingsWindow.variantsPanel.setVisible( sp.isSupportsVariants() );
      parent.settingsWindow.noVariantSupportLabel.setVisible( ! sp.isSupportsVariants() );

      // Only the exact text "true" turns folder-thumbnail settings on; a missing value or any
      // other value hides them.
      boolean supportsFolderImages = "true".equals( sp.getProperty( "supportsFolderThumbs" ) );
      parent.settingsWindow.folderThumbSizeLabel.setVisible( supportsFolderImages );
      parent.settingsWindow.folderThumbSize.setVisible( supportsFolderImages );
      parent.settingsWindow.processFolderThumbs.setVisible( supportsFolderImages );

      parent.skinVersion = sp.getVersion();

      // Styles are listed from the skin's styles folder. The previous style name is kept if the
      // new skin has it, otherwise the first style is chosen. The listener is reattached
      // afterwards, so this selection does not run styleChanged.
      MileNixUtilities.fillCombo( style, new File( skinDir, "styles" ), new StyleFileFilter() );
      style.setSelectedItem( selectedStyle );
      if( style.getSelectedIndex() == -1 && style.getItemCount() > 0 ) {
        style.setSelectedIndex( 0 );
      }
      style.addActionListener( styleSelectedActionListener );

      // When a project is open and the user moves to a different skin of the same family, the
      // skin's hints are skipped. The current skin variables are written back unchanged, so the
      // user's settings carry over. For example, switching from "A" to "B" when both have
      // skinFamily "X" keeps the variables; any other switch applies the new skin's hints.
      if( parent.albumExplorer.isProjectLoaded() && ! selectedSkin.name.equals( oldSkin ) && oldFamily.equals( sp.getProperty( "skinFamily" ) ) ) {
        System.out.println( "Ignoring skin hints. Same family: " + oldFamily );
        parent.engine.setSkinVariables( parent.engine.getSkinVariables() );
      } else {
        parent.applyHints();
      }

      // Saved skin defaults are applied only for a real user selection: an event is present, no
      // project is loading, the defaults file exists, and Alt is not held. Holding Alt while
      // choosing therefore skips the defaults.
      File skinDefaultsFile = parent.getSkinDefaultsFile();
      if( ! parent.loadingProject && e != null &&
              (e.getModifiers() & ActionEvent.ALT_MASK) == 0 && skinDefaultsFile.exists() ) {
        try {
          Properties defaults = IO.readPropertyFile( skinDefaultsFile );
          // Project-specific keys are removed first, so the defaults cannot overwrite values that
          // belong to the open project.
          MileNixFrame.removeProjectSpecific( defaults );
          parent.engine.setProperties( defaults );
          parent.engine2UI();
          parent.statusBar.setText( Msg.get( "ui.skinDefaultsApplied" ) );
        } catch( IOException ex ) {
          Logger.getLogger( JMainSettingsPanel.class.getName() ).log( Level.SEVERE, null, ex );
        }
      }

      // A skin may require a newer MileNix version. If the running version compares lower, the
      // user is asked to upgrade. A yes opens the upgrade page, adding the uic parameter when a
      // valid license provides one, and then exits the application.
      String req = sp.getProperty( "requiredMilenixVersion" );
      VersionNumber current = new VersionNumber( AlbumBean.getInternalVersion() );
      if( req != null && current.compareTo( new VersionNumber( req ) ) < 0 ) {
        int answer = JOptionPane.showConfirmDialog(
                parent, Msg.get( "ui.upgradeRecommended", selectedSkin, req ), Msg.get( "ui.upgradeRecommendedTitle" ), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );
        if( answer == JOptionPane.YES_OPTION ) {
          try {
            String uic = "";
            LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
            if( mgr.isLicenseValid() && ((LicenseManagerImpl)mgr).getUIC() != null ) {
              uic += "&uic=" + ((LicenseManagerImpl)mgr).getUIC();
            }
            BrowserLauncher.openURL( MileNixSite.getTrueInstance().getUpgradeUrl() + "?utm_source=client&utm_medium=yesButton&utm_campaign=skinNeedsUpdatedMileNix" + uic );
            parent.doExit();
          } catch( IOException | ElementException ex ) {
            Debug.showErrorDialog( parent, ex );
          }
        }
      }

      // Clearing the fixed preferred size lets the settings window take the size of the new skin's
      // panels again.
      parent.settingsWindow.setPreferredSize( null );

      // A declared main class takes precedence over an onload script. When neither exists, the
      // counters end at once and skin-loaded listeners are notified on this thread.
      String mainClassName = sp.getProperty( "mainClass" );
      final File onLoadScript = AlbumBean.resolveScriptFile( parent.engine.getSkinDir(), "onload" );

      if( onLoadScript.exists() || mainClassName != null ) {
        final String statusMessage = Msg.get( "ui.loadingSkinInfo", selectedSkin ) + "...";
        parent.statusBar.pushText( statusMessage );
        // Make, rebuild and test actions are disabled here while the skin's code runs.
        parent.progressSpinner.workStarted();
        parent.actions.makeAction.setEnabled( false );
        parent.actions.forceRebuildAction.setEnabled( false );
        parent.actions.makeTestAction.setEnabled( false );

        // Any earlier load that is still running is aborted before its reference is overwritten;
        // otherwise it could no longer be reached.
        interruptSkinLoading();
        scheduledOnLoadThread = new SkinLoadingThread() {
          {
            // A daemon thread, so an unfinished skin load does not keep the application from
            // exiting.
            setDaemon( true );
          }

          public void run() {
            // The whole load holds MileNix.initializedOkMonitor, so it waits for any other holder
            // of that monitor, and two skin loads never run at the same time.
            synchronized( MileNix.initializedOkMonitor ) {
              Stopwatch sw = new Stopwatch( "Skin loading" );
              sw.start();
              try ( Profiler.Sample _s = Profiler.profile( "Skin loading" ) ) {
                Map<String, Object> controls = null;
                // The main class is loaded through the script environment's class loader after a
                // quick engine init and is built with its no-argument constructor. A MileNixPlugin
                // also receives the plugin context. An OperationAbortedException from the init
                // returns early, but the finally block still releases the counters.
                if( mainClassName != null ) {
                  ClassLoader cl = parent.engine.getScriptEnvironment().classLoader;

                  try {
                    parent.engine.quickInit();
                  } catch( IOException | ScriptException ex ) {
                    Debug.showErrorDialog( JMainSettingsPanel.this, ex );
                  } catch( OperationAbortedException oae ) {
                    return;
                  }

                  Class mainClazz = cl.loadClass( mainClassName );
                  Object main = mainClazz.getDeclaredConstructor().newInstance();

                  if( main instanceof MileNixPlugin ) {
                    ((MileNixPlugin)main).init( parent.context.getPluginContext() );
                  }
                } else if( onLoadScript.exists() ) {
                  parent.engine.initInterpreter();

                  parent.executeScript( onLoadScript, controls );
                }
              } catch( InvocationTargetException ex ) {
                Debug.showErrorDialog( parent, ex.getCause() );
              } catch( ReflectiveOperationException ex ) {
                Debug.showErrorDialog( parent, ex );
              } finally {
                SwingUtilities.invokeLater( () -> {
                  parent.statusBar.popText( statusMessage );
                  parent.progressSpinner.workDone();
                  parent.directorySelected();
                } );

                loadCounter.workDone();
                parent.configureCounter.workDone();
                sw.print();
                parent.changeStatus.refresh();
              }
            }
          }
        };
        scheduledOnLoadThread.start();
      } else {
        loadCounter.workDone();
        parent.configureCounter.workDone();
        parent.fireSkinLoaded();
      }
    }

    // Runs on its own thread, so checking the skin repository does not hold up the event thread. A
    // skin without a version property is not checked. A notification appears only when the
    // repository's current version is newer than the installed one and the user has not dismissed
    // it for that version. An IOException ends the check without any message.
    private void checkForSkinUpdate() {
      new Thread( "Skin update checker" ) {
        public void run() {
          try {
            SkinProperties skinProps = parent.engine.getSkinProperties();
            String iv = skinProps.getProperty( "version" );
            if( iv == null ) {
              return;
            }
            VersionNumber installedVersion = new VersionNumber( iv );
            final SkinProperties.RepositoryProperties rp = skinProps.getRepositoryProperties();
            if( rp.getCurrentVersion().compareTo( installedVersion ) > 0 ) {
              final String skinName = parent.engine.getSkin();
              final JNotification n = new JNotification();

              n.setType( JNotification.Type.SKIN );
              String msg = Msg.get( "ui.newSkinUpdate", skinName, rp.getCurrentVersion(), rp.getFormattedLastUpdated(),
                      URLDecoder.decode( rp.getSkinPage(), "UTF-8" ), installedVersion,
                      MileNixSite.getInstance().getSkinDownloadUrl( skinName ) );
              // When the update needs a newer MileNix than the running one, that requirement is
              // added to the message.
              if( rp.getRequiredMileNixVersion() != null && rp.getRequiredMileNixVersion().
                      compareTo( new VersionNumber( AlbumBean.getInternalVersion() ) ) > 0 ) {
                msg += ". " + Msg.get( "ui.requiresMileNixVersion", rp.getRequiredMileNixVersion() );
              }
              JHtmlBox box = new JHtmlBox( msg ) {
                @Override
                protected void linkActivated( HyperlinkEvent e ) {
                  String address = e.getURL().toExternalForm();
                  // Only the exact download address of this skin is handled here: it closes the
                  // notification and installs the update directly. Any other link is handled as
                  // usual.
                  if( address.equals( MileNixSite.getInstance().getSkinDownloadUrl( skinName ) ) ) {
                    SkinManager sm = new SkinManager();
                    n.abortButton.doClick();
                    sm.installSkin( skinName, e.getURL(), null );
                  } else {
                    super.linkActivated( e );
                  }
                }
              };
              n.setContent( box );
              n.setPriority( JNotification.Priority.HIGH );
              // The notification expires after 15, in the units JNotification uses. Remembering
              // the dismissal matches the close button's "don't show again for this version"
              // tooltip.
              n.setExpiration( 15 );
              n.setRememberDismissed( true );
              n.setCloseButtonToolTipText( Msg.get( "ui.dontShowAgainForThisVersion" ) );
              if( ! n.isDismissedBefore() ) {
                parent.showNotification( n );
              }
            }
          } catch( IOException ex ) {

          }
        }
      }.start();

    }
  };


  /**
   * Maps each control disabled by the current skin to the tooltip it had before. The next skin
   * change uses these tooltips to restore the controls.
   */
  private final Map<String, String> disabledControls = new HashMap<>();

  /**
   * First undoes the previous skin's disabling: removes this frame's veto, re-enables the control
   * unless someone else still vetoes it, and restores its tooltip. It then disables every control
   * named in the skin's disabledControls property, together with its Label companion. For example,
   * "slides, quality" disables slides, slidesLabel, quality and qualityLabel. The split accepts at
   * most one whitespace after each comma.
   */
  private void handleUIDisabling( SkinProperties sp ) {
    //disabled state
    parent.binder.walkComponents( ( String name, JComponent comp ) -> {
      if( disabledControls.keySet().contains( name ) ) {
        ComponentUtilities.removeEnabledVeto( comp, parent );
        // Another holder's veto keeps the control disabled even after this frame's veto is
        // removed.
        comp.setEnabled( !ComponentUtilities.isEnabledVetoed( comp ) );
        comp.setToolTipText( disabledControls.get( name ) );
      }
    } );
    disabledControls.clear();

    Set<String> disabledNames = new HashSet<>();
    for( String disabledName : sp.getProperty( "disabledControls", "" ).split( ",\\s?" ) ) {
      disabledNames.add( disabledName );
      disabledNames.add( disabledName + "Label" );
    }
    if( ! disabledNames.isEmpty() ) {
      parent.binder.walkComponents( ( String name, JComponent comp ) -> {
        if( disabledNames.contains( name ) ) {
          disabledControls.put( name, comp.getToolTipText() );
          comp.setEnabled( false );
          comp.setToolTipText( Msg.get( "ui.disabledBySkin" ) );
          ComponentUtilities.addEnabledVeto( comp, parent );
        }
      } );
    }
  }


  /**
   * Sets the engine style, then applies the style's .jap hint file only if it exists, the
   * layout-hints preference is on and no project is loading. Skin variables go to the skin's Swing
   * or JavaFX UI, and ordinary variables go to the settings window. The engine is updated from the
   * UI unless a binder sync is already running. A read failure is rethrown unchecked.
   */
  void styleChanged( String styleName ) {
    parent.engine.setStyle( styleName );

    NameValue<SkinInfo> selectedSkin = (NameValue<SkinInfo>)skin.getSelectedItem();

    File skinDir = parent.engine.getSkinDir();
    File styleDir = new File( skinDir, "styles" );
    File hintsFile = new File( styleDir, styleName + ".jap" );

    if( hintsFile.exists() && parent.preferencesWindow.useLayoutHints.isSelected() && ! parent.isLoadingProject() ) {
      try {
        Properties styleHints = IO.readPropertyFile( hintsFile );
        Map vars = new HashMap();
        Map skinVars = new HashMap();

        // Without a valid license, the hints are merged into the free-settings maps themselves,
        // since putAll below writes into whichever maps were chosen.
        if( ! parent.context.getLicenseManager().isLicenseValid() && parent.freeSettings != null ) {
          vars = parent.freeSettings.main;
          skinVars = parent.freeSettings.skin;
        }

        vars.putAll( MileNixUtilities.getOrdinaryVariables( styleHints ) );
        skinVars.putAll( MileNixUtilities.getSkinVariables( styleHints ) );

        Object ui = parent.getSkinUI();
        if( ui != null ) {
          if( ui instanceof JComponentHolder ) {
            PropertyBinder.syncUI( skinVars, (JComponentHolder)ui );
          } else if( ui instanceof Parent ) {
            FXBinder.syncUI( skinVars, (Parent)ui );
          }
        }

        PropertyBinder.syncUI( vars, parent.settingsWindow );

        if( ! BeanBinder.isSynchingUI() ) {
          parent.ui2Engine();
        }

      } catch( IOException ex ) {
        throw new RuntimeException( ex );
      }
    }

  }

  /**
   * Ignores events that are null or that carry the project-loading command, so loading a project
   * does not reapply style hints. The style name is taken from the Item's item field.
   */
  ActionListener styleSelectedActionListener = new ActionListener() {
    public void actionPerformed( ActionEvent e ) {
      if(e != null && !"comboBoxChangedDuringProjectLoading".equals(e.getActionCommand())) {
        parent.setPreviewImage();
        Item item = (Item)style.getSelectedItem();
        if( item != null ) {
          styleChanged( (String)item.item );
        }
        parent.fireStyleChanged(new MileNixEvent(parent));
      } else
        skin.setActionCommand("comboBoxChanged");
    }
  };
  /**
   * Counts skin loads that have started but not finished; isLoadingSkin reports any count above
   * zero.
   */
  private WorkCounter loadCounter = new WorkCounter();

  public boolean isLoadingSkin() {
    return loadCounter.getCount() > 0;
  }

  void interruptSkinLoading() {
    if( scheduledOnLoadThread != null && scheduledOnLoadThread.isAlive() ) {
      System.out.println( "Interrupting" );
      scheduledOnLoadThread.abort();
    }
  }

  /**
   * The frame must be stored before init runs, because init reads its actions and engine.
   */
  public JMainSettingsPanel( MileNixFrame frame ) {
    parent = frame;
    init();
  }

  public void reloadSkin() {
    parent.reloadSkin();
  }

  /**
   * The aliases are created before translation and layout, which refer to them. scanSkins fills
   * the skin list and also attaches the skin-selected listener.
   */
  private void init() {

    makeInBackgroundAction = new AliasAction(parent.actions.makeInBackgroundAction);
    uploadInBackgroundAction = new AliasAction(parent.actions.uploadInBackgroundAction);

    makeAction = new AliasAction(parent.actions.makeAction);
    uploadAction = new AliasAction(parent.actions.publishAction);

    Msg.maintainTranslated( this );
    scanSkins();
    // Outside macOS the combo is marked as a table cell editor, and its popup is closed after each
    // action event.
    if( ! Platform.isMac() ) {
      skin.putClientProperty( "JComboBox.isTableCellEditor", Boolean.TRUE );
      skin.addActionListener( evt -> {
        JComboBox combo = (JComboBox)evt.getSource();
        combo.hidePopup();
      } );
    }
    skinAndStyleLabel.setFont( MileNixFrame.TITLE_FONT );

    // The scanner is attached to the combo's first child component rather than to the combo
    // itself.
    skin.getComponent( 0 ).addMouseListener( skinsScanner );
    skin.addPopupMenuListener( skinPreviewer );
    style.addPopupMenuListener( skinPreviewer );

    previewButton = new JToolBarButton( parent.actions.viewAlbumAction, false );
    previewRemoteButton = new JToolBarButton( parent.actions.viewRemoteAlbumAction, false );

    settingsButton = new JButton( parent.actions.settingsAction );

    settingsButton.setIcon( new MarginIcon( 2, Icons.get( "btn-settings", 20 ) ) );


    // Runs each time the frame's root folder changes. It builds a listener bound to that root,
    // runs it once with a null event to set the initial state, and then attaches it to the root's
    // properties. An album counts as published when its albumURL property is set. The share-mode
    // tooltip is cleared when the album is published or no project is loaded.
    PropertyChangeListener rootListener = ( evt ) -> {
      AlbumObject root = parent.albumExplorer.getRootFolder();
      this.rootPropertyListener = ( rootEvt ) -> {
        String albumURL = (String)root.getProperties().get( "albumURL" );
        boolean isPublished = albumURL != null;
        parent.actions.viewRemoteAlbumAction.setEnabled( isPublished );
        parent.actions.viewRemoteAlbumAction.putValue( "Name", isPublished ? Msg.get( "ui.publishedTo", albumURL )
                : Msg.get( "ui.notPublished" ) );
        parent.actions.viewRemoteAlbumAction.putValue( "ShortDescription", isPublished ? Msg.get( "ui.publishedTo", albumURL )
                : Msg.get( "ui.notPublished" ) );

        parent.albumExplorer.shareModeAction.setEnabled( isPublished );
        boolean projectLoaded = root != null && root.getName().length() > 0;

        boolean showToolTip = isPublished || !projectLoaded;
        parent.albumExplorer.shareModeAction.putValue( "ShortDescription",
                showToolTip ? null : Msg.get( "ui.notPublished" ) );
      };

      this.rootPropertyListener.propertyChange( null );

      root.getProperties().addPropertyChangeListener( rootPropertyListener );
    };

    parent.addPropertyChangeListener( "rootFolder", rootListener );


    // Accepts only file lists, as a copy. A drop reports completion before installing, then
    // installs just the first file, and only if its name ends in .zip or .jaskin in any letter
    // case. The install runs on a daemon thread; any other file is ignored.
    DropTarget skinDropTarget = new DropTarget() {
      @Override
      public void dragEnter( DropTargetDragEvent e ) {
        if( e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
          e.acceptDrag( DnDConstants.ACTION_COPY );
        } else {
          e.rejectDrag();
        }
      }

      @Override
      public void dragOver( DropTargetDragEvent e ) {
        if( e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
          e.acceptDrag( DnDConstants.ACTION_COPY );
        } else {
          e.rejectDrag();
        }
      }

      @Override
      public void dragExit( DropTargetEvent e ) {
      }

      @Override
      public void drop( DropTargetDropEvent e ) {
        if( e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
          e.acceptDrop( DnDConstants.ACTION_COPY );
          try {
            List files = (List)e.getTransferable().getTransferData( DataFlavor.javaFileListFlavor );

            e.dropComplete( true );

            final File f = (File)files.get( 0 );
            String name = f.getName().toLowerCase();
            if( name.endsWith( ".zip" ) || name.endsWith( ".jaskin" ) ) {
              new Thread() {
                {
                  setDaemon( true );
                }

                public void run() {
                  SkinManager sm = new SkinManager();
                  sm.installSkin( f );
                }
              }.start();
            }
          } catch( UnsupportedFlavorException | IOException ex ) {
            e.dropComplete( false );
            Debug.showErrorDialog( JMainSettingsPanel.this, ex );
          }
          return;
        }
        e.rejectDrop();
      }
    };
    skin.setDropTarget( skinDropTarget );

    // Wraps the default renderer. The sentinel entry is drawn in link colour, and skins that are
    // not bundled are drawn bold. A row that is selected but has no focus is the one under the
    // pointer in the open list, and it previews that skin with its default style.
    ListCellRenderer defaultRenderer = skin.getRenderer();
    skin.setRenderer( ( JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus ) -> {
      Component comp = defaultRenderer.getListCellRendererComponent( list, obj, index, isSelected, cellHasFocus );
      if( obj == SkinComboBoxModel.moreSkins ) {
        comp.setForeground( MileNixColor.linkText );
      } else {
        NameValue<SkinInfo> item = (NameValue<SkinInfo>)obj;
        if( isSelected && ! cellHasFocus ) {
          parent.setPreviewImage( item.value, item.value.getDefaultStyle() );
        }
        if( obj != null && comp instanceof JLabel ) {
          JLabel label = (JLabel)comp;
          if( ! item.value.isBundled() ) {
            label.setFont( label.getFont().deriveFont( Font.BOLD ) );
          }
        }
      }
      return comp;
    } );

    // Rows under the pointer preview that style with the currently selected skin, before the
    // renderer draws the row as usual.
    final ListCellRenderer styleRenderer = style.getRenderer();
    style.setRenderer( ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) -> {
      if( isSelected && ! cellHasFocus && value != null ) {
        parent.setPreviewImage( (SkinInfo)((NameValue<SkinInfo>)skin.getSelectedItem()).value, value.toString() );
      }
      return styleRenderer.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
    } );

    setupPanel();
  }

  /**
   * Derives a font one point smaller, for example 13 to 12, keeping the family and style.
   */
  private static void setSmallerFont( JComponent comp ) {
    Font f = comp.getFont();
    comp.setFont( f.deriveFont( f.getSize2D() - 1f ) );
  }

  /**
   * Rebuilds the publish popup: two publish actions, a separator, then one radio item per account
   * profile. The radio items share a group, so only one can be checked. Choosing one sets the
   * engine's account profile from the item's action command, which is its text unless set
   * otherwise. The current profile is then marked, and any failure is shown in a dialog.
   */
  private void updatePublishPopupMenu() {
    final JPopupMenu menu = publishButton.getPopup();
    menu.removeAll();

    final AccountManager manager = AccountManager.getInstance();
    ButtonGroup bg = new ButtonGroup();

    try {
      menu.add( parent.actions.showPublishWindowAction );
      menu.add( parent.actions.uploadInBackgroundAction );
      menu.addSeparator();
      DefaultListModel accounts = manager.getAccounts();
      for( Enumeration<AccountProfile> e = accounts.elements(); e.hasMoreElements(); ) {
        AccountProfile a = e.nextElement();
        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem( a.getName() );
        menuItem.addActionListener( evt -> {
          MileNixContext.getInstance().getEngine().setAccountProfileName( evt.getActionCommand() );
        } );
        bg.add( menuItem );
        menu.add( menuItem );
      }
      setSelectedAccountProfile();
    } catch( Exception ex ) {
      Debug.showErrorDialog( this, ex );
    }

  }

  /**
   * Does nothing before an engine exists. It checks the item whose text equals the engine's
   * profile name, or the first profile item when none matches.
   */
  private void setSelectedAccountProfile() {
    if( MileNixContext.getInstance().getEngine() == null ) {
      return;
    }

    final JPopupMenu menu = publishButton.getPopup();

    AccountManager.getInstance();
    String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
    for( Component comp : menu.getComponents() ) {
      if( comp instanceof JRadioButtonMenuItem ) {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)comp;
        if( item.getText().equals( selectedAccountProfile ) ) {
          item.setSelected( true );
          return;
        }
      }
    }
    for( Component comp : menu.getComponents() ) {
      if( comp instanceof JRadioButtonMenuItem ) {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)comp;
        item.setSelected( true );
        return;
      }
    }
  }

  /**
   * Background mode swaps in the background make and upload aliases. Each call wraps the new
   * action's icon in a 2-pixel margin, so it runs again whenever the backgroundMode setting
   * changes.
   */
  private void setupButtons() {
    if( Config.getConfig().isBackgroundMode() ) {
      makeAlbumButton.setAction( makeInBackgroundAction );
      publishButton.setAction( uploadInBackgroundAction );
    } else {
      makeAlbumButton.setAction( makeAction );
      makeAlbumButton.setToolTipText( null );
      publishButton.setAction( uploadAction );
    }
    makeAlbumButton.setIcon( new MarginIcon( 2, makeAlbumButton.getIcon() ) );
    publishButton.setIcon( new MarginIcon( 2, publishButton.getIcon() ) );
  }

  /**
   * macOS uses one-point-smaller fonts. The make button lists the make variants, and its maximum
   * size is very large so the layout can stretch it. Listeners keep the buttons, the publish menu
   * and the selected profile current. An engine replacement attaches a profile listener to the new
   * engine.
   */
  private void setupPanel() {
    if( Platform.isMac() ) {
      setSmallerFont( skin );
      setSmallerFont( style );
      setSmallerFont( moreSkinsLink );
      setSmallerFont( makeAll );
      setSmallerFont( makeChanges );
    }

    makeAlbumButton = new JPopupButton();
    makeAlbumButton.add( parent.actions.makeAction );
    makeAlbumButton.add( parent.actions.makeInBackgroundAction );
    makeAlbumButton.add( parent.actions.makeAndUploadInBackgroundAction );
    makeAlbumButton.add( new JSeparator() );
    makeAlbumButton.add( parent.actions.forceRebuildAction );
    makeAlbumButton.add( parent.actions.makeTestAction );
    makeAlbumButton.add( parent.actions.multiMakerAction );

    makeAlbumButton.setMaximumSize( new Dimension( Short.MAX_VALUE, Short.MAX_VALUE ) );

    publishButton = new JPopupButton();

    publishButton.setMaximumSize( new Dimension( Short.MAX_VALUE, Short.MAX_VALUE ) );

    setupButtons();
    Config.getConfig().addPropertyChangeListener( "backgroundMode", ( pce ) -> {
      setupButtons();
    } );

    updatePublishPopupMenu();
    AccountManager.getInstance().addAccountManagerListener( this::updatePublishPopupMenu );
    MileNixContext.getInstance().addPropertyChangeListener( "engine", ( evt ) -> {
      MileNixContext.getInstance().getEngine().addPropertyChangeListener( "accountProfileName", ( evt1 ) -> {
        setSelectedAccountProfile();
      } );
    } );

    // A two-column layout; each wrap ends a row. The "sg btn" size group gives the make and
    // publish buttons the same size, and the preview buttons sit beside them.
    JPanel content = new JPanel( new MigLayout( "fillx, insets 4 6 6 4" ) );

    content.add( skinAndStyleLabel, "growx, pushx, span, wrap" );

    content.add( skin, "growx, pushx" );
    JButton skinInfoButton = new JToolBarButton( parent.actions.skinInfoAction, false );
    skinInfoButton.setIcon( Icons.toolbar( "information" ) );
    content.add( skinInfoButton, "gapbefore 4px, wrap" );

    content.add( style, "growx, pushx" );

    JButton skinSettingsButton = new JToolBarButton( parent.actions.skinSettingsAction, false );
    skinSettingsButton.setIcon( Icons.toolbar( "btn-settings" ) );
    content.add( skinSettingsButton, "gapbefore 4px, wrap" );

    content.add( new JSmartSeparator(), "growx, pushx, span, wrap" );
    content.add( settingsButton, "growx, wrap" );

    content.add( makeAlbumButton, "sg btn, growx, pushx" );
    content.add( previewButton, "gapbefore 4px, wrap" );

    content.add( publishButton, "sg btn, growx, pushx" );
    content.add( previewRemoteButton, "gapbefore 4px, wrap" );


    setLayout( new BorderLayout() );
    add( content, BorderLayout.CENTER );

  }


  /**
   * Refreshes the texts and tooltips that come from Msg, and points the download link at the
   * current skins address.
   */
  void setTexts() {

    skin.setToolTipText( Msg.get( "ui.skinToolTip" ) );
    style.setToolTipText( Msg.get( "ui.styleToolTip" ) );
    moreSkinsLink.setText( Msg.get( "ui.downloadSkins" ) );
    moreSkinsLink.setToolTipText( Msg.get( "ui.downloadSkinsToolTip" ) );
    moreSkinsLink.setURL( MileNixSite.getInstance().getSkinsUrl() );

    collapsiblePanel.setTitle( Msg.get( "ui.more" ) );
    makeChanges.setText( Msg.get( "ui.changes" ) );
    makeChanges.setToolTipText( Msg.get( "ui.makeAlbumToolTip" ) );
    makeAll.setText( Msg.get( "ui.all" ) );
    makeAll.setToolTipText( Msg.get( "ui.rebuildAllToolTip" ) );

    makeAlbumButton.setText( Msg.get( "ui.makeAlbum" ) );

  }

  /**
   * The selection listener is detached while the list is refilled from the chained skin
   * directories and the previous selection is restored, so refilling does not reload the skin. If
   * the combo then holds a different, non-null selection, for example because the old skin is
   * gone, that selection is set again with the listener attached.
   */
  public void scanSkins() {
    skin.removeActionListener( skinSelectedActionListener );

    Object selected = skin.getSelectedItem();

    skin.removeAllItems();

    ((ChainedSkinsDirectory)parent.cfg.chainedSkinsDir).listSkins()
            .forEach( ( n, si ) -> skin.addItem( new NameValue<>( n, si ) ) );

    skin.setSelectedItem( selected );

    skin.addActionListener( skinSelectedActionListener );

    Object newSelected = skin.getSelectedItem();
    if( newSelected != null && ! newSelected.equals( selected ) ) {
      skin.setSelectedItem( skin.getSelectedItem() );
    }
  }

  /**
   * Selects the first entry equal to the given name; nothing changes when none matches.
   */
  public void setSelectedSkin( String skinName ) {
    for( int k = 0; k < skin.getItemCount(); k++ ) {
      Object item = skin.getItemAt( k );
      if( item.equals( skinName ) ) {
        skin.setSelectedIndex( k );
        return;
      }
    }
  }

  /**
   * Entries are normally NameValue, whose name is returned. Any other selected value is cast to
   * String, and null is returned when nothing is selected.
   */
  String getSelectedSkin() {
    Object item = skin.getSelectedItem();
    if( item instanceof NameValue ) {
      return ((NameValue<SkinInfo>)item).name;
    }
    return (String)item;
  }

  /**
   * Returns the selected Item's value field, or null when no style is selected.
   */
  String getSelectedStyle() {
    Item item = (Item)style.getSelectedItem();
    if( item == null ) {
      return null;
    } else {
      return (String)item.value;
    }
  }

  /**
   * True when the "changes" choice is selected rather than "all".
   */
  boolean isMakeChanges() {
    return makeChanges.isSelected();
  }
}
