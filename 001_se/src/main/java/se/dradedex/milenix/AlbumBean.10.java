package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javafx.util.Pair;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import net.milenix.Variant;
import net.milenix.filterManager.FilterPipeline;
import net.milenix.util.Profiler;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.CallOrder;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {

	/***
	 * Whether the smart make mode is used
	 */
	private boolean smartMake;
	
	/**
	 * The make mode is either smart; otherwise appendImages defines the make mode.
	 * @see #setAppendImages(boolean)
	 */
	private enum MakeMode {smart, all, changes};
	
	private final Config cfg = Config.getConfig();
  private boolean mediaRSS = true;
  private boolean generateJSON = false;
  private String notes = "";
  private boolean notifyNotes = true;
  private boolean widgetInjection = true;
	private boolean excludeBacklinks = false;
  private String userName = "";
	private String directory = "";
	private int rows = 4;
	private int limit = 0;
	private boolean makeImages = true;
	private boolean includeOriginals;
	private MileNixContext context;
	private transient ArrayList albumBeanListeners;
	private boolean subdirs = true;
	private boolean appendImages = false;
	/**
	 * Shortcut for only processing updated folders
	 */
	private boolean updatedDirsOnly = false;
	/**
	 * A flag to make default status 'not included in album'
	 */
	private boolean excludeByDefault = false;

	/**
	 * Keep the meta data of the images
	 */
	private boolean keepMetaData = false;
  /**
   * Keep the original XMP extended meta data if available
   */
	private boolean keepXmpData = true;

	private String homepageAddress = "";
	private String homepageLinkText = "";
	/**
	 * Default name for the index page
	 */
	private String indexPageName = "index";
	/**
	 * The thumbnail ordering of the files and folders
	 */
	private String imageOrdering = "OrderByDate";
	/**
	 * Custom image ordering.
	 */
	private Comparator customImageOrdering;

	private boolean metaData = true;
  /**
   * Use a subdirectory by default
   */
	private String outputDirectory = "album";
	private String albumAddress = "";

	private boolean copyOriginals = true;
	/**
	 * This is the name of the skin to use
	 */
	private String skin = "Plain";
	private String lastSkin = "";
	private String style = "Dark.css";
	private String resourceDirectory = "res";
	private String thumbDirectory = "thumbs";
	private String closeupDirectory = "slides";
	private String slideDirectory = "slides";
	private String thumbnailPrefix = "";
	private String closeupPrefix = "";
	/**
	 * Use .html by default
	 */
	private String pageExtension = ".html";
	private LinkedList<JAFilterNode> filters;
	private boolean removeDiacritics = false;
	{
		filters = new LinkedList<JAFilterNode>();
	}
	/**
	 * Read meta data in MileNix format
	 */
	boolean readMileNixMetaData = true;
	/**
	 * Field initializers run in textual order, so cfg must be declared above this line and skinDir
	 * above skinProperties. Until setSkin is called, both describe the default skin "Plain".
	 */
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);
	public File srcResDir;
	private boolean visibleOnProfilePage = true;
	private String webPassword = "";
	private SkinProperties skinProperties = new SkinProperties(skinDir);
	/**
	 * Model for scripting
	 */
	private Object slideModel;

	ScriptEnginePool scriptEnginePool;
	
	private ScriptLanguage scriptLanguage = ScriptLanguage.BEANSHELL;
	private URLClassLoader classLoader;

	private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<>();
	
	public void removeAllFilters() {
		// The list is replaced instead of cleared, so code still holding the old list keeps its
		// filters.
		filters = new LinkedList<JAFilterNode>();
	}

	/**
	 * Deep copy of the rendered AWT image
	 */
	private static BufferedImage copyImage(BufferedImage im) {
		// The pixels are drawn into a new buffer of the same size and type, so later edits to the
		// copy leave the source image unchanged.
		BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), im.getType());
		Graphics2D g = bi.createGraphics();
		g.drawImage(im, 0, 0, null);
		g.dispose();
		return bi;
	}
	
	
	/**
	 * Finds a declared no-argument method in the class or one of its superclasses
	*/
	private static java.lang.reflect.Method getDeclaredMethodTravelUp(Class c, String name)
					throws NoSuchMethodException {
		// getDeclaredMethod only sees methods declared by that exact class, so the search climbs
		// the superclass chain. For any Cloneable class it ends at Object.clone at the latest.
		for (; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name);
			} catch (NoSuchMethodException ex) {
			}
		}
		
		throw new NoSuchMethodException(name);
	}
	

	/**
	 * Apply filters to an image
	 */
	BufferedImage processFilters(FilterPipeline filterPipeline, BufferedImage im,
																				AlbumObject ao,Scope vars, int stage) {
	  return processFilters(filterPipeline, im, ao, vars, stage, 1.0f);
	}
	
  /**
   * Apply filters to an image
   */
  BufferedImage processFilters(FilterPipeline filterPipeline, BufferedImage im,
                                        AlbumObject ao,Scope vars, int stage, float scale) {
    try (Profiler.Sample _s = Profiler.profile()) {
      Scope local = new Scope(vars)
          .name("Process filters");
      local.put("stage", stage);
      // The stored scale is the caller's scale times the stage factor, so with the default scale
      // of 1.0 filters see just the stage factor.
      local.put("scale", scale * getScaleForStage(stage));
      local.put("engine", this);
    	
      // Pipeline filters run before the node filters of the same stage. Stage 1 uses the prescale
      // set, stage 2 the postscale set, and other stages use neither.
      if (filterPipeline != null && stage == 1) {
       im = filterPipeline.processPrescaleFilters(im); 
      } else if (filterPipeline != null && stage == 2) {
       im = filterPipeline.processPostscaleFilters(im);
      }        
      
      boolean isACopy = false;
      
      // Filters run in list order, and only nodes whose stage equals the requested stage take
      // part. If a filter throws a RuntimeException, the error is logged and the loop goes on with
      // the image as it was before that filter, because im is only reassigned once filter()
      // returns.
      for (JAFilterNode node : filters) {
      	try {
	        if (node.getStage() == stage) {
						// The copy is made once per call, before the first stage 3 node, even if
						// that node then turns out to be excluded. Every later stage 3 filter
						// works on the same copy, so the caller's image is left untouched.
						if (stage == 3 && !isACopy) {
							// Stage 3 filters work on a copy of the image
							im = copyImage(im);
							isACopy = true;
						}
						JAFilter filter = node.getFilter(); 
						if (isExcluded(filter, vars)) {
	            continue;
	          }
	                   
	          // If cloning fails below, clone still points at the shared filter instance and the
	          // image is rendered with it anyway.
	          JAFilter clone = filter;
	          
	          // This message goes to standard output, but only when the logger is enabled for
	          // FINE.
	          if (MileNix.logger.isLoggable(Level.FINE)) {
				    	System.out.println("Rendering with filter "+filter.getClass());
	          }
	          
	          try {
	            // Each image gets its own filter instance, so state a filter keeps while rendering
	            // is not shared between images. Cloneable filters go through clone(); all others
	            // need a public or accessible no-argument constructor and have their bean
	            // properties copied over.
	            if (filter instanceof Cloneable) {
	              // Object's clone is protected so use reflection to call it
	              java.lang.reflect.Method cloneMethod = getDeclaredMethodTravelUp(
	                  filter.getClass(), "clone");
	              cloneMethod.setAccessible(true);
	              clone = (JAFilter)cloneMethod.invoke(filter);
	              MileNix.logger.finest(filter.getClass() + " cloned with Object.clone");
	            } else {
	              clone = filter.getClass().getDeclaredConstructor().newInstance();
	              BeanBinder.cloneProperties(filter, clone);
	            }
	          } catch (Exception ex) {
	            System.err.println("Error cloning filter " + filter.getClass());
	            ex.printStackTrace(System.err);
	          }
	          im = clone.filter(im, local);
	        }     
				} catch (RuntimeException ex) {
	        System.err.println("Error applying filter '" + node.getFilter().getClass()
	            + " to image " + ao.getName() + ":");
	        ex.printStackTrace();
	      }
      }
      return im;
    }
	}

	/**
	 * Filter is in the excluded list or by filter name pattern
	 */
	private boolean isExcluded(JAFilter filter, Scope vars) {
		// An entry in excludedFilters must equal the filter's fully qualified class name; no
		// partial matches are made.
		if (vars.containsKey("excludedFilters")) {
			@SuppressWarnings("unchecked")
			Set<String> excluded = (Set<String>) vars.get("excludedFilters");
			if (excluded.contains(filter.getClass().getName())) {
				return true;
			}
		}
		@SuppressWarnings("unchecked")
		Map<String, String> userVars = (Map<String, String>) vars.get("userVariables");
		if (userVars != null) {
			String excludeFilter = userVars.get("excludeFilters");
			if (excludeFilter != null) {
				// The value is split on a comma or a space, each with at most one optional
				// whitespace on either side. For example "Watermark, Sharpen" gives ["Watermark",
				// "Sharpen"], while runs of extra spaces give empty entries.
				for (String name : excludeFilter.split("\\s?[, ]\\s?")) {
					// Empty entries are skipped because contains("") is true for every class name
					// and would exclude all filters. A non-empty entry matches any class whose
					// fully qualified name contains it, so a short word can exclude several
					// filters.
					if (!name.isEmpty() && filter.getClass().getName().contains(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the image size after the size modifying filters of the given stage
	 */
	Dimension getFilteredSize(FilterPipeline fp,
			Variant variant,Dimension size, Scope vars, int stage) {
		// Unlike processFilters, this writes stage and scale straight into the caller's scope
		// rather than into a child scope.
		vars.put("stage", stage);
		vars.put("scale", getScaleForStage(stage) * variant.getScale());
		if (fp != null) {
			if (stage==1) 
			{
				size = fp.getPrescaleFilteredSize(size);
			}
			else if (stage==2) {
				size = fp.getPostscaleFilteredSize(size);
			}
		}
		// Only filters implementing ModifiesSize change the reported size. They are applied in the
		// same list order as processFilters, so each one receives the size produced by the
		// previous one.
		for (JAFilterNode node : filters) {
			if (node.getStage() == stage && node.getFilter() instanceof ModifiesSize) {
				size = ((ModifiesSize)node.getFilter()).getModifiedSize(size, vars);
			}
		}
		return size;
	}

	public void fireStatus(String message) {
		MileNix.logger.finer(message);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.status(message);
			}
		}
	}

	public void fireWarning(String message) {
		// Warnings are printed to standard output even when no listeners are registered.
		System.out.println(message);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.warning(message);
			}
		}
	}

	public void fireRequestConfirmation(String message) {
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				// Every listener must confirm. The first refusal throws OperationAbortedException,
				// and listeners after it are never asked. The lambda is a ready-made Swing yes/no
				// dialog that a listener may show; the message is wrapped in html tags so the
				// JLabel renders it as HTML.
				if (!l.requestConfirmation(message,
						(parent) -> {
						  int result = JOptionPane.showConfirmDialog(parent,
							    new JLabel("<html>" + message + "</html>"),
							    Msg.get("ui.makeAlbum"), JOptionPane.YES_NO_OPTION,
							    JOptionPane.WARNING_MESSAGE);
						  return result == JOptionPane.YES_OPTION;
						})) {
					throw new OperationAbortedException();
				}
			}
		}
	}

	protected void fireFolderProcessingStarted(AlbumObject folder) {
		MileNix.logger.finest(folder.getName());
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				FolderVisitResult r = l.folderProcessingStarted(folder);
				// An abort from any listener stops the run at once, and the remaining listeners
				// are not notified.
				if (r == FolderVisitResult.abort) {
					throw new OperationAbortedException();
				}
			}
		}
	}

	protected void fireFolderProcessingFinished(AlbumObject folder) {
		MileNix.logger.finest(folder.getName());
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				FolderVisitResult r = l.folderProcessingFinished(folder);
				if (r == FolderVisitResult.abort) {
					throw new OperationAbortedException();
				}
			}
		}
	}
	
	protected void fireVideoProcessingProgress(AlbumBeanEvent e, float progress) {
		MileNix.logger.finest(e.msg);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.videoProcessingProgress(e, progress);
			}
		}
	}
	
	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		MileNix.logger.finest(e.msg);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.imageProcessingStarted(e);
			}
		}
	}

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		MileNix.logger.finest(e.msg);
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.imageProcessingFinished(e);
			}
		}
	}
	
	protected void fireErrorOccured(Throwable t, AlbumObject ao) {
		MileNix.logger.finest(t.toString());
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.errorOccured(t, ao);
			}
		}
	}

	protected void fireAlbumMakingStarted(boolean changes) {
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.albumMakingStarted(changes);
			}
		}
	}
	
	protected void fireAlbumMakingDone(boolean success) {
		if (albumBeanListeners != null) {
			for (AlbumBeanListener l : (ArrayList<AlbumBeanListener>) albumBeanListeners) {
				l.albumMakingDone(success);
			}
		}
	}
	
	
	/**
	 * This setting is ignored
	 *
	 * @param newSubdirs Should subdirs be processed?
	 */
	public void setSubdirs(boolean newSubdirs) {
	}

	/**
	 * Are we including subdirectories?
	 *
	 * @return Returns the subdirectories setting
	 */
	public boolean isSubdirs() {
		return subdirs;
	}

	/**
	 * @see #isAppendImages
	 */
	@Override
	public void setAppendImages(boolean newAppendImages) {
		this.appendImages = newAppendImages;
	}

	/**
	 * Whether only changes are processed when making the album
	 */
	@Override
	@Unbound
	public boolean isAppendImages() {
		return appendImages;
	}
	
	@Unbound
	private MakeMode getMakeMode() {
		// smartMake takes precedence; appendImages only decides between changes and all when smart
		// mode is off.
		if (smartMake)
			return MakeMode.smart;
		else 
			return appendImages ? MakeMode.changes : MakeMode.all;
	}

	/***
	 * Shortcut for only processing updated folders
	 * @param newUpdatedDirsOnly
	 */
	public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
		updatedDirsOnly = newUpdatedDirsOnly;
	}

	/***
	 * Shortcut for only processing updated folders
	 * @return
	 */
	public boolean isUpdatedDirsOnly() {
		return updatedDirsOnly;
	}

	/**
	 * @see #excludeByDefault
	 */
	public void setExcludeByDefault(boolean newExcludeByDefault) {
		excludeByDefault = newExcludeByDefault;
	}

	/**
	 * @see #excludeByDefault
	 */
	public boolean isExcludeByDefault() {
		return excludeByDefault;
	}

	/**
	 * @see #keepMetaData
	 */
	public void setKeepMetaData(boolean newKeepMetaData) {
		keepMetaData = newKeepMetaData;
	}

	/**
	 * @see #keepMetaData
	 */
	public boolean isKeepMetaData() {
		return keepMetaData;
	}

	/**
	 * @see #keepXmpData
	 */
	public void setKeepXmpData(boolean newKeepXmpData) {
		keepXmpData = newKeepXmpData;
	}
	
	/**
	 * @see #keepXmpData
	 */
	public boolean isKeepXmpData() {
		return keepXmpData;
	}
	

	/**
	 * Returns the address for the homepage that the link at the bottom points to
	 *
	 * @return Returns the address for the homepage
	 */
	public String getHomepageAddress() {
		return homepageAddress;
	}

	/**
	 * Sets the address for the homepage that the link at the bottom points to
	 *
	 * @param homepageAddress
	 *          The address for the homepage
	 */
	public void setHomepageAddress(String homepageAddress) {
		this.homepageAddress = homepageAddress;
	}

	/**
	 * Returns the text for the link in the album that points to the homepage
	 *
	 * @return Returns the text for the link in the album that points to the
	 *         homepage
	 */
	public String getHomepageLinkText() {
		return homepageLinkText;
	}

	/**
	 * Sets the text for the link in the album that points to the homepage
	 *
	 * @param homepageLinkText
	 *          The text for the link in the album that points to the homepage
	 */
	public void setHomepageLinkText(String homepageLinkText) {
		this.homepageLinkText = homepageLinkText;
	}

	/**
	 * Sets the album style. When running headless, the style's hints are
	 * loaded from the skin's styles directory.
	 *
	 * @param newStyle
	 *          The stylename to use
	 */
	@Override
	@CallOrder(2)
	public void setStyle(String newStyle) {
		// A style name without ".css" gets it appended; the check ignores case. For example "Dark"
		// becomes "Dark.css", while "dark.CSS" is kept as given.
		if (!newStyle.toLowerCase().endsWith(".css")) // setStyle is called without
			// .css sometimes
			newStyle = newStyle + ".css";
		this.style = newStyle;
		// context must already be set. Headless hints are read from styles/<base name>.jap inside
		// skinDir, e.g. styles/Dark.jap, so this relies on setSkin (call order 1) having run
		// first.
		if (context.getFrame() == null) { // Headless milenix, load style hints
			try {
				File stylesDir = new File(skinDir, "styles");
				File hintsFile = new File(stylesDir, IO.baseName(newStyle) + ".jap");
				if (hintsFile.exists()) {
					MileNix.logger.log(Level.FINER,
							"Preparing album engine with hints from {0}", hintsFile);
					setProperties(IO.readPropertyFile(hintsFile));
				}
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Returns the current style sheet used for the current album
	 *
	 * @return Returns the current style sheet
	 */
	@Override
	public String getStyle() {
		return style;
	}

	public void setIndexPageName(String newIndexPageName) {
		// Surrounding whitespace is stripped, so " index " is stored as "index".
		this.indexPageName = newIndexPageName.trim();
	}

	public String getIndexPageName() {
		return indexPageName;
	}



	public boolean isUrlEncode() {
	  return true;
	}

	@Deprecated
	public void setUrlEncode(boolean b) {
	  // Any calls here are ignored
	}

	public boolean isRemoveDiacritics() {
		return removeDiacritics;
	}

	public void setRemoveDiacritics(boolean removeDiacritics) {
		this.removeDiacritics = removeDiacritics;
	}

	/**
	 * Sets the image order by name and clears any custom image ordering.
	 *
	 * @param newImageOrdering
	 *          A string representing the image order to use
	 */
	public void setImageOrdering(String newImageOrdering) {
		switch (newImageOrdering) {
		case "OrderByDate":
			imageOrdering = "OrderByDate";
			break;
		case "OrderByAddedDate":
			imageOrdering = "OrderByAddedDate";
			break;
		case "OrderByCameraDate":
			imageOrdering = "OrderByCameraDate";
			break;
		case "OrderByName":
			imageOrdering = "OrderByName";
			break;
		// Any unrecognised name falls back to OrderBySimpleName.
		default:
			imageOrdering = "OrderBySimpleName";
		}
		// Setting a named ordering discards any custom comparator, so a custom ordering must be
		// set after this call.
		customImageOrdering = null;
	}

	/**
	 * Get the string representing the image order
	 *
	 * @return Returns the image order
	 */
	public String getImageOrdering() {
		return imageOrdering;
	}

	public void setCustomImageOrdering(Comparator fileComparator) {
		this.customImageOrdering = fileComparator;
	}

	public Comparator getCustomImageOrdering() {
		return customImageOrdering;
	}

	/**
	 * Make the mediaRSS rss file for this album
	 * 
	 * @param newMediaRSS
	 *          Create media RSS?
	 */
	public void setMediaRSS(boolean newMediaRSS) {
		mediaRSS = newMediaRSS;
	}

	/**
	 * Is the media RSS set to be made for this album?
	 *
	 * @return Returns the mediaRSS setting.
	 */
	public boolean isMediaRSS() {
		return mediaRSS;
	}

	/**
	 * @return the generateJSON
	 */
	public boolean isGenerateJSON() {
		return generateJSON;
	}

	/**
	 * Create JSON as well
	 * 
	 * @param generateJSON
	 *          the generateJSON to set
	 */
	public void setGenerateJSON(boolean generateJSON) {
		this.generateJSON = generateJSON;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		// The stored notes keep any surrounding whitespace; only the returned value is trimmed.
		return notes.trim();
	}

	/**
	 * @param notes
	 *          the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/**
	 * @return the notifyNotes
	 */
	public boolean isNotifyNotes() {
		return notifyNotes;
	}

	/**
	 * @param notifyNotes the notifyNotes to set
	 */
	public void setNotifyNotes(boolean notifyNotes) {
		this.notifyNotes = notifyNotes;
	}

	public void setWidgetInjection(boolean newWidgetInjection) {
	  // When the license is not valid, injection stays on whatever value is passed.
	  widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
	}

	public boolean isWidgetInjection() {
		return widgetInjection;
	}
	
	public void setExcludeBacklinks(boolean newExcludeBacklinks) {
		excludeBacklinks = newExcludeBacklinks;
	}

	public boolean isExcludeBacklinks() {
		return excludeBacklinks;
	}

	@Unbound
  public String getUserName() {
    return userName;
  }

  /**
   * @param userName
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }


	public void setMetaData(boolean newMetaData) {
		metaData = newMetaData;
	}

	/**
	 * Returns the meta data setting
	 *
	 * @return boolean
	 */
	public boolean isMetaData() {
		return metaData;
	}

	/**
	 * Sets the name of the output directory
	 *
	 * @param newOutputDirectory
	 */
	@Override
	public void setOutputDirectory(String newOutputDirectory) {
		String oldOutputDirectory = outputDirectory;
		outputDirectory = newOutputDirectory;
		firePropertyChange("outputDirectory", oldOutputDirectory, newOutputDirectory);
	}

	/**
	 * Gets the base output directory
	 *
	 * @return Returns the base output directory
	 */
	@Override
	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Absolute version of output directory
	 * 
	 * @return
	 */
	@Unbound
	@Deprecated
	public File getInterpretedOutputDirectory() {
	  return getOutputDir();
	}
	
	/**
	 * Absolute version of output directory
	 * 
	 * @return
	 */
	@Unbound
	public File getOutputDir() {
		File f = new File(getOutputDirectory());
		// A relative output directory is resolved against the directory field. For example, the
		// default "album" resolves to a subfolder named album inside that directory.
		if (!f.isAbsolute()) {
			f = IO.resolvePath(new File(directory), outputDirectory);
		}
		return f;
	}

	/**
	 * Sets the URL address of the album
	 *
	 * @param albumAddress
	 *          The URL address for the album
	 */
	public void setAlbumAddress(String albumAddress) {
		this.albumAddress = albumAddress;
	}

	/**
	 * Returns the URL address of the album
	 *
	 * @return Returns the URL address of the album
	 */
	public String getAlbumAddress() {
		return albumAddress;
	}

	/**
	 * Sets the number of rows in the index page
	 *
	 * @param newRows
	 *          See description
	 */
	public void setRows(int newRows) {
		int oldRows = rows;
		rows = newRows;
		firePropertyChange("rows", oldRows, newRows);
	}
	
	/**
	 * Returns the number of rows in the index page
	 *
	 * @return Returns the number of rows
	 */
  public int getRows() {
		return rows;
	}

	/**
	 * Sets the limit
	 *
	 * @param limit
	 *          The limit
	 */
	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns the limit
	 *
	 * @return Returns the limit
	 */
	@Unbound
	public int getLimit() {
		return limit;
	}

	/**
	 * Sets the image linking to use for this album
	 *
	 * @param newImageLinking
	 *          The image linking to use (options are LinkScaled, LinkOriginals,
	 *          and LinkOriginalsViaScaled)
	 */
	@Deprecated
	public void setImageLinking(String newImageLinking) {
		// Anything other than the two named values is treated as LinkScaled: scaled images are
		// made and originals are not included.
		switch (newImageLinking) {
		case "LinkOriginals":
			makeImages = false;
			includeOriginals = true;
			break;
		case "LinkOriginalsViaScaled":
			makeImages = true;
			includeOriginals = true;
			break;
		default:
			makeImages = true;
			includeOriginals = false;
		}
	}

	@Unbound
	@Deprecated
	public String getImageLinking() {
		// This is the inverse of setImageLinking. The combination where neither images nor
		// originals are made also reports LinkScaled.
		if (includeOriginals && makeImages) {
			return "LinkOriginalsViaScaled";
		} else if (includeOriginals) {
			return "LinkOriginals";
		} else {
			return "LinkScaled";
		}
	}

	/**
	 * Check if full size versions should be included in album or not. A user
	 * variable can override the global setting.
	 *
	 * @param ao
	 * @return True if full size image should be included
	 */
	private boolean includeOriginal(AlbumObject ao) {
		// Objects that use their original file never get a separate full-size copy. Otherwise
		// either the global flag or a per-object includeOriginal variable enables it, and that
		// variable must be Boolean.TRUE; the string "true" does not count.
		if (ao.isUseOriginal()) {
			return false;
		}
		return includeOriginals
				|| Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
	}

	/**
	 * Should the original images be copied over to the output dir
	 *
	 * @param newCopyOriginals
	 *          Copy the original images over to the output dir?
	 */
	public void setCopyOriginals(boolean newCopyOriginals) {
		this.copyOriginals = newCopyOriginals;
	}

	/**
	 * Should the original image files be copied over to the new generated album
	 *
	 * @return Returns the Copy flag
	 */
	public boolean isCopyOriginals() {
		return copyOriginals;
	}

	/**
	 * Get the web password for this album.
	 *
	 * @return Returns the web password
	 */
	public String getWebPassword() {
		return webPassword;
	}

	/**
	 * Set the web password for this album.
	 *
	 * @param webPassword
	 */
	public void setWebPassword(String webPassword) {
		this.webPassword = webPassword;
	}

	public boolean isVisibleOnProfilePage() {
		return visibleOnProfilePage;
	}

	public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
		this.visibleOnProfilePage = visibleOnProfilePage;
	}

	/**
	 * Sets the skin and initializes properties from its skin directory. When
	 * running headless, the skin's headless settings and hints are loaded.
	 */
	@Override
	@CallOrder(1)
	public void setSkin(String newSkin) {
		// A null skin name is rejected before any state changes, so skin and lastSkin keep their
		// previous values.
		if (newSkin == null) {
			throw new IllegalArgumentException("Passing null as skin name");
		}
		lastSkin = skin;
		skin = newSkin;
		skinDir = cfg.chainedSkinsDir.getFile(skin);
		srcResDir = new File(skinDir, "res");
		skinProperties = new SkinProperties(skinDir);
		slideModel = getSlideModel();
		scriptLanguage = resolveScriptLanguage(resolveScriptFile(skinDir, 
				"init"));
		// The class loader, script engine pool and compiled script cache are rebuilt only the
		// first time or when the skin name actually changes. Setting the same skin again keeps the
		// compiled scripts.
		if (classLoader == null || !newSkin.equals(lastSkin)) {
			scriptEnginePool=null;
			compiledScriptCache = new HashMap<File, Pair<Long, javax.script.CompiledScript>>();
			setClassLoader();
		}
		// When there is no frame, headless-settings.jap is loaded first and hints.jap is then
		// merged over it, so a key present in both takes its value from hints.jap. An IOException
		// is rethrown unchecked.
		if (context.getFrame() == null) { // Headless milenix, load skin hints
			try {
				Properties props = new Properties();
				File headlessSettingsFile = new File(skinDir, "headless-settings.jap");
				if (headlessSettingsFile.exists()) {
					MileNix.logger.log(Level.FINER,
							"Preparing album engine with settings from {0}",
							headlessSettingsFile);
					FileInputStream fis = new FileInputStream(headlessSettingsFile);
					props.load(fis);
					fis.close();
				}
				File hintsFile = new File(skinDir, "hints.jap");
				if (context.getFrame() == null && hintsFile.exists()) {
					MileNix.logger.log(Level.FINER,
							"Preparing album engine with hints from {0}", hintsFile);
					props.putAll(IO.readPropertyFile(hintsFile));

				}
				setProperties(props);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
		// The change event is fired only after the skin directory, properties, script language and
		// class loader have all been updated.
		firePropertyChange("skin", lastSkin, skin);
	}

	/**
	 * Retrieves the skin used for this album.
	 *
	 * @return Return the current skin used.
	 */
	@Override
	public String getSkin() {
		return skin;
	}

	/**
	 * Retrieves the previous skin.
	 *
	 * @return Return last skin used.
	 */
	@Unbound
	public String getLastSkin() {
		return lastSkin;
	}

	/**
	 * Gets the skin directory
	 *
	 * @return skin directory
	 */
	public File getSkinDir() {
		return skinDir;
	}

	/**
	 * Sets the page extension, which must contain a dot.
	 *
	 * @param newPageExtension
	 */
	public void setPageExtension(String newPageExtension) {
		// The dot may appear anywhere, and the check runs before trimming. For example "php" is
		// rejected while ".php" is accepted.
		if (newPageExtension.indexOf('.') == -1) {
			throw new IllegalArgumentException("Passing illegal page extension: "
					+ newPageExtension);
		}
		this.pageExtension = newPageExtension.trim();
	}

	/**
	 * Gets the page extension.
	 *
	 * @return Page extension
	 */
	public String getPageExtension() {
		return pageExtension;
	}

	/**
	 * Gets the directory where the album resource files reside
	 *
	 * @return Returns the resourceDirectory.
	 */
	public String getResourceDirectory() {
		return resourceDirectory;
	}

	/**
	 * Gets the directory where the thumbnails files resides
	 *
	 * @return Returns the thumbnail directory.
	 */
	public String getThumbnailDirectory() {
		return thumbDirectory;
	}

	/**
	 * Gets the directory where the closeup files resides
	 *
	 * @return Returns the closeup directory
	 */
	public String getCloseupDirectory() {
		return closeupDirectory;
	}

	/**
	 * Gets the directory where the slide files resides
	 *
	 * @return Returns the slide directory
	 */
	public String getSlideDirectory() {
		return slideDirectory;
	}

	/**
	 * Gets the prefix to prepend to thumbnail files
	 *
	 * @return Returns the thumbnailPrefix
	 */
	public String getThumbnailPrefix() {
		return thumbnailPrefix;
	}

	/**
	 * Gets the prefix to prepend to closeup files
	 *
	 * @return Returns the closeupPrefix
	 */
	public String getCloseupPrefix() {
		return closeupPrefix;
	}

	public boolean isReadMileNixMetaData() {
		return readMileNixMetaData;
	}
}
