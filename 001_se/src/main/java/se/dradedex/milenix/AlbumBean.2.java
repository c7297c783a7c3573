package se.dradedex.milenix;
import bsh.Interpreter;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.util.Pair;
import javax.script.ScriptException;
import net.milenix.OutputFormat;
import net.milenix.Variant;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.milenix.scaling.CustomScaler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Section;
import se.dradedex.tags.Template;
import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable
{
	/**
	 * Groups filter stage numbers by the kind of image they work on, so the settings hash can be
	 * limited to the stages of the images being checked.
	 */
	private enum ImageCategory {
		ALL(1, 2),
		CLOSEUP(3),
		THUMBNAIL(4, 5),
		FOLDER_THUMB(6, 7);

		private final Set<Integer> stages = new HashSet<>();

		ImageCategory(int... stages) {
			for (int stage : stages) {
				this.stages.add(stage);
			}
		}

		public Set<Integer> getStages() {
			return stages;
		}
	}

	private final ImageInfoFormatter formatter = new ImageInfoFormatter();
	private final Config cfg = Config.getConfig();
	Scope globalVariables;
	Template slideTemplate;
	private ASTCache astCache = new ASTCache();

	private String directory = "";

	private String thumbSize = "124x124";

	private String folderThumbSize = "";

	private String imageSize = "640x480";

	private boolean processFolderThumbs = false;

	private List<Variant> imageVariants = new ArrayList<>();

	private List<Variant> thumbVariants = new ArrayList<>();

	private Color imageBackgroundColor = Color.white;

	Dimension  thumbDim      = new Dimension(124, 124);
	Dimension  folderThumbDim = null;
	Dimension  imageDim      = new Dimension(640, 480);
	private Dimension themeImageDim = null;

	private int cols = 6;

	private int qualityPercent = 85;

	private int qualityPercentWebP = 80;

	private int qualityPercentAVIF = 60;

	private int speedAVIF = 6;

	/* HiDPI scaling, 2 will scale images twice as wide and high */
	private int imageScale = 1;

	/* HiDPI scaling, 2 will scale thumbnails twice as wide and high */

	private int thumbScale = 1;

	private boolean highThumbnailCompressionQuality = false;

	private int sharpenPercent = 25;

	private boolean progressiveMode = false;

	private boolean disableColorSubsampling = false;

	private boolean classicReaders = false;

	/* If a thumb image should be used for a folder icon */
	private boolean useThumbForFolderIcon = true;

	/* Number of simultaneous image conversions */
	private int cpuCores = calculateDefaultThreads();

	/* Makes a slide show out of the picture pages */
	private boolean slides = true;

	/** The project I represent. */
	private AlbumProject currentProject;

	private String dateFormat = "";

	private boolean appendImages = false;

	/* The current skin */
	private String skin = "Plain";

	private LinkedList<JAFilterNode> filters = new LinkedList<>();

	private String textEncoding;

	private boolean writeUTF8 = true;

	boolean _useScaledImagesAsOriginals = false;
	private String ignorePattern = "\\..*";
	OutputFormat outputFormat = OutputFormat.JPEG;
	private DateFormat df = new SafeSimpleDateFormat();


	/**
	 * Reflects the skin directory
	 */
	public File skinDir = cfg.chainedSkinsDir.getFile(skin);

	private File rootImageDir;

	private SkinProperties skinProperties = new SkinProperties(skinDir);

	/***
	 * all data needed for using different classLoaders
	 */

	private Interpreter interpreter;

	ScriptEnginePool scriptEnginePool;

	ASTEvaluator evaluator;

	private URLClassLoader classLoader;

	private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache =
			new HashMap<>();


	/**
	 * Parsed templates are keyed by the File or Section object and are never refreshed. A template
	 * edited on disk is only picked up after clear(). globalVariables is read once, at first
	 * parse.
	 */
	public class ASTCache
	{
		public void clear()
		{
			cache = new HashMap<Object, AST>();
		}

		private Map<Object, AST> cache = new HashMap<Object, AST>();

		public AST get(File f) throws IOException, ElementException
		{
			AST ast = cache.get(f);
			if (ast == null) {
				ast = new AST(AlbumBean.this, new Template(LinkFile.getResolvedTarget(f, AlbumBean.this)).toSection(globalVariables));
				cache.put(f, ast);
			}
			return ast;
		}

		public AST get(Section sec) throws ElementException
		{
			AST ast = cache.get(sec);
			if (ast == null) {
				ast = new AST(AlbumBean.this, new Template(sec).toSection(globalVariables));
				cache.put(sec, ast);
			}
			return ast;
		}
	}

	/**
	 * Always creates a new Interpreter but reuses an existing engine pool, resetting it instead of
	 * rebuilding it.
	 */
	void initInterpreter()
	{
		if (classLoader == null) {
			setClassLoader();
		}
		interpreter = new Interpreter();
		interpreter.setClassLoader(classLoader);
		if (scriptEnginePool == null)
			scriptEnginePool = new ScriptEnginePool(classLoader);
		else {
			scriptEnginePool.resetBshEngine();
			scriptEnginePool.clearEngineVariables();
		}
	}

	/**
	 * Search order is skin plugins, then skin lib jars, then the global plugins directory, all
	 * behind this class's loader as parent. The interpreter is switched to the new loader before
	 * the old one is closed, so it never holds a closed loader.
	 */
	private void setClassLoader()
	{
		File skinPluginsDir = new File(skinDir, "plugins");
		File skinLibDir = new File(skinDir, "lib");
		try {
			LinkedList<URL> all = new LinkedList<>();
			if (skinPluginsDir.exists())
				all.add(skinPluginsDir.toURI().toURL());
			if (skinLibDir.exists())
				all.addAll(Main.buildURLList(skinLibDir));
			all.add(cfg.pluginsDir.toURI().toURL());
			URL[] allURLs = all.toArray(new URL[all.size()]);
			URLClassLoader oldClassLoader = classLoader;
			classLoader = new URLClassLoader(allURLs, this.getClass().getClassLoader());
			if (interpreter != null) {
				interpreter.setClassLoader(classLoader);
				interpreter.getClassManager().setClassLoader(classLoader);
			}
			closeClassLoader(oldClassLoader);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * A null loader fails the instanceof test and is ignored. Close errors are printed, not
	 * thrown.
	 */
	private void closeClassLoader(URLClassLoader cl)
	{
		if (cl instanceof Closeable) {
			try {
				cl.close();
				for (URL u : cl.getURLs()) {
					// Only "jar" URLs have their cached JarFile closed as well.
					if (u.getProtocol().equals("jar")) {
						((JarURLConnection)u.openConnection()).getJarFile().close();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}

	public void unloadCurrentSkin() throws IOException
	{
		System.out.println("Unloading " + getSkin());
		closeClassLoader(classLoader);
		classLoader = null;
		scriptEnginePool = null;
		// The map is replaced, not cleared, so ScriptEnvironment objects made earlier keep their
		// own map. The interpreter is left as is.
		compiledScriptCache = new HashMap<>();
	}

	/**
	 * The class loader and pool are built lazily, so this also works right after
	 * unloadCurrentSkin.
	 */
	public ScriptEnvironment getScriptEnvironment()
	{
		if (classLoader == null)
			setClassLoader();
		if (scriptEnginePool == null)
			scriptEnginePool = new ScriptEnginePool(classLoader);
		return new ScriptEnvironment(skin, classLoader, scriptEnginePool, compiledScriptCache, interpreter);
	}

	void setScriptEnvironment(ScriptEnvironment se)
	{
		// An environment cached for a different skin is ignored silently, and the current fields
		// stay.
		if (se != null && skin.equals(se.skin)) {
			if (MileNix.logger.isLoggable(Level.CONFIG)) {
				System.out.println("Using cached scriptEnvironment");
			}
			classLoader = se.classLoader;
			scriptEnginePool = se.scriptEnginePool;
			compiledScriptCache = se.compiledScriptCache;
			interpreter = se.interpreter;
		}
	}

	/**
	 * Object.clone is shallow. The copy shares the variant lists, filters, caches and class
	 * loader. It also shares astCache, whose AlbumBean.this is still the original bean.
	 */
	@Override
	public AlbumBean clone()
	{
		try {
			return (AlbumBean) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	private boolean isGeneratesFormat(OutputFormat format)
	{
		if (outputFormat == format) {
			return true;
		}
		// Variants count only when the skin supports them. Otherwise only the main output format
		// matters.
		if (skinProperties.isSupportsVariants()) {
			for (Variant v : thumbVariants) {
				if (v.getFormat() == format) {
					return true;
				}
			}
			for (Variant v : imageVariants) {
				if (v.getFormat() == format) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds an MD5 over every setting that affects generated images, so a change shows up as a
	 * different hash. The TreeMap keeps keys sorted, which keeps the serialized JSON, and so the
	 * digest, stable for equal settings. Key names are part of the digest, so renaming any key
	 * changes the hash for every existing album.
	 */
	private String getImageSettingsHash(EnumSet<ImageCategory> categories)
	{
		Map props = new TreeMap();
		if (categories.contains(ImageCategory.CLOSEUP)) {
			props.put("imageSize", getImageSize());
		}
		if (categories.contains(ImageCategory.THUMBNAIL)) {
			props.put("thumbSize", getThumbSize());
		}
		if (folderThumbDim != null && categories.contains(ImageCategory.FOLDER_THUMB)) {
			props.put("folderThumbSize", getFolderThumbSize());
		}
		props.put("scalingMethod", getScalingMethod());
		props.put("sharpenPercent", getSharpenPercent());
		props.put("qualityPercent", getQualityPercent());
		// Optional entries are added only when they differ from the default, so the hash stays the
		// same for albums that never touch them.
		if (highThumbnailCompressionQuality) {
			props.put("highThumbnailCompressionQuality", highThumbnailCompressionQuality);
		}
		props.put("progressiveMode", progressiveMode);
		props.put("keepMetaData", isKeepMetaData());
		// Only filters whose stage belongs to one of the requested categories count. A stage-4
		// thumbnail filter, for example, leaves a CLOSEUP-only hash unchanged.
		props.put("filterStack", filters.stream().filter(fn -> {
			for (ImageCategory cat : categories)
				if (cat.getStages().contains(fn.getStage()))
					return true;
			return false;
		}).collect(Collectors.toList()));
		if (thumbScale > 1) {
			props.put("thumbScale", thumbScale);
		}
		if (imageScale > 1) {
			props.put("imageScale", imageScale);
		}
		if (isGeneratesFormat(OutputFormat.WEBP)) {
			props.put("qualityPercentWebP", getQualityPercentWebP());
		}
		if (isGeneratesFormat(OutputFormat.AVIF)) {
			props.put("qualityPercentAVIF", getQualityPercentAVIF());
			props.put("speedAVIF", getSpeedAVIF());
		}
		if (getScalingMethod().equals("ScaleSmooth") && getSmoothScalingType() != CustomScaler.Type.STANDARD)
		{
			props.put("smoothScaingType", getSmoothScalingType().name());
		}
		if (!"".equals(getCreator()))
			props.put("creator", getCreator());
		if (!"".equals(getRights()))
			props.put("rights", getRights());
		if (!"".equals(getRightsURL()))
			props.put("rightsURL", getRightsURL());
		try {
			JSONEncoder jsonEnc = new JSONEncoder();
			if (MileNix.logger.isLoggable(Level.FINEST)) {
				System.out.println("--- Image settings ---");
				System.out.println(jsonEnc.serialize(props));
				System.out.println("--- End of image settings ---");
			}
			return DigestUtil.md5(jsonEnc.serialize(props));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/*** ---------- ***********************************/
	/*** Property accessors ***********************************/
	/*** ---------- ***********************************/

	@Override
	public void setDirectory(String newDirectory)
	{
		String oldDirectory = directory;
		directory = newDirectory;
		// rootImageDir is derived here and must stay in step with directory.
		rootImageDir = new File(directory);
		firePropertyChange ("directory", oldDirectory, newDirectory);
	}

	File getRootImageDir()
	{
		return rootImageDir;
	}

	@Override
	public String getDirectory()
	{
		return directory;
	}

	public AlbumProject getCurrentProject()
	{
		return currentProject;
	}

	public void setCurrentProject(AlbumProject ap)
	{
		currentProject = ap;
	}

	public void setThumbSize(String newThumbSize) throws ParameterException
	{
		String oldThumbSize = thumbSize;
		// The stored string is rebuilt from the parsed size, so it is always "WxH". The event
		// still carries the raw argument.
		thumbDim = parseSize(newThumbSize);
		thumbSize = thumbDim.width + "x" + thumbDim.height;
		firePropertyChange ("thumbSize", oldThumbSize, newThumbSize);
	}

	public String getThumbSize()
	{
		return thumbSize;
	}

	public boolean isProcessFolderThumbs()
	{
		return processFolderThumbs;
	}

	/**
	 * folderThumbDim is computed only here. It stays null unless the skin reports
	 * supportsFolderThumbs as "true". An unparseable folderThumbSize falls back to the thumbDim
	 * instance that is current at this moment.
	 */
	public void setProcessFolderThumbs(boolean processFolderThumbs)
	{
		this.processFolderThumbs = processFolderThumbs;
		folderThumbDim = null;
		if (isProcessFolderThumbs() && "true".equals(skinProperties.getProperty("supportsFolderThumbs"))) {
			try {
				folderThumbDim = parseSize(folderThumbSize);
			} catch (IllegalArgumentException ex) {
				folderThumbDim = thumbDim;
			}
			// globalVariables is written only when folder thumbs get enabled. Disabling does not
			// update it.
			if (globalVariables != null) {
				globalVariables.put("processFolderThumbs", processFolderThumbs);
			}
		}
	}

	/**
	 * Does not recompute folderThumbDim. setProcessFolderThumbs must run afterwards for the new
	 * size to take effect.
	 */
	public void setFolderThumbSize(String folderThumbSize) throws ParameterException
	{
		String oldFolderThumbSize = this.folderThumbSize;
		this.folderThumbSize = folderThumbSize;
		firePropertyChange ("folderThumbSize", oldFolderThumbSize, folderThumbSize);
	}

	public String getFolderThumbSize()
	{
		return folderThumbSize;
	}

	public void setImageSize(String newImageSize) throws ParameterException
	{
		Dimension oldImageDim = imageDim;
		// The change event is named "imageDim" and carries Dimension values, not the size strings.
		imageDim = parseSize(newImageSize);
		imageSize = imageDim.width + "x" + imageDim.height;
		firePropertyChange ("imageDim", oldImageDim, imageDim);
	}

	public String getImageSize()
	{
		return imageSize;
	}

	public String getImageVariants()
	{
		return Jsoner.serialize(imageVariants);
	}

	@Unbound
	List<Variant> getImageVariantList()
	{
		return imageVariants;
	}

	public void setImageVariants(String imageVariants)
	{
		this.imageVariants = Variant.deserialize(imageVariants);
	}

	public String getThumbVariants()
	{
		return Jsoner.serialize(thumbVariants);
	}

	@Unbound
	List<Variant> getThumbVariantList()
	{
		return thumbVariants;
	}

	public void setThumbVariants(String thumbVariants)
	{
		this.thumbVariants = Variant.deserialize(thumbVariants);
	}

	@Unbound
	public Dimension getThemeImageDim()
	{
		return themeImageDim;
	}

	public void setThemeImageDim(Dimension themeImageDim)
	{
		Dimension oldDim = this.themeImageDim;
		this.themeImageDim = themeImageDim;
		firePropertyChange("themeImageDim", oldDim, themeImageDim);
	}

	public void setThemeImageSize(String themeImageSize)
	{
		// A null or unparseable size clears the theme dimension instead of failing.
		if (themeImageSize != null) {
			try {
				setThemeImageDim(parseSize(themeImageSize));
			} catch (IllegalArgumentException ex) {
				setThemeImageDim(null);
			}
		} else {
			setThemeImageDim(null);
		}
	}

	public String getThemeImageSize()
	{
		Dimension dim = getThemeImageDim();
		if (dim != null) {
			return dim.width + "x" + dim.height;
		} else {
			return "";
		}
	}

	@Unbound
	public Dimension getImageDim()
	{
		// Returns copies so callers cannot change the internal sizes. getSizeForStage returns the
		// internal instances.
		return new Dimension(imageDim);
	}

	@Unbound
	public Dimension getThumbDim()
	{
		return new Dimension(thumbDim);
	}

	public void setCols(int newCols)
	{
		int oldCols = cols;
		// Zero is ignored without firing an event. Negative values are accepted.
		if (newCols == 0)
			return;
		cols = newCols;
		firePropertyChange ("cols", oldCols, newCols);
	}

	public int getCols()
	{
		return cols;
	}

	public void setQualityPercent(int newQualityPercent)
	{
		qualityPercent = newQualityPercent;
	}

	public int getQualityPercent()
	{
		return qualityPercent;
	}

	public int getQualityPercentWebP()
	{
		return qualityPercentWebP;
	}

	public void setQualityPercentWebP(int qualityPercentWebP)
	{
		this.qualityPercentWebP = qualityPercentWebP;
	}

	public int getQualityPercentAVIF()
	{
		return qualityPercentAVIF;
	}

	public void setQualityPercentAVIF(int qualityPercentAVIF)
	{
		this.qualityPercentAVIF = qualityPercentAVIF;
	}

	public int getSpeedAVIF()
	{
		return speedAVIF;
	}

	public void setSpeedAVIF(int speedAVIF)
	{
		this.speedAVIF = speedAVIF;
	}

	public boolean isHiDPIThumbs()
	{
		return thumbScale > 1;
	}

	/**
	 * The scale is only ever 1 or 2. Unlike setHiDPIImages, no change event fires.
	 */
	public void setHiDPIThumbs(boolean hiDPI)
	{
		thumbScale = hiDPI ? 2 : 1;
	}

	@Unbound
	public int getImageScale()
	{
		return imageScale;
	}
	
	@Unbound
	public int getScaleForStage(int stage)
	{
		// Stages 1-3 work on images, the others on thumbnails
		switch(stage) {
			case 1:
			case 2:
			case 3:
				return getImageScale();
			// Folder-thumbnail stages share the thumbnail scale.
			default:
				return getThumbScale();
		}
	}
	
	@Unbound
	public Dimension getSizeForStage(int stage)
	{
		// Stages 1-3 work on images, 4-5 on thumbnails, the others on folder thumbnails
		switch(stage) {
			case 1:
			case 2:
			case 3:
				return imageDim;
			case 4:
			case 5:
				return thumbDim;
			// Stages 6 and above get folderThumbDim, which is null when folder thumbs are not
			// processed.
			default:
				return folderThumbDim;
		}
	}
	
	@Unbound
	public int getThumbScale()
	{
		return thumbScale;
	}

	public void setSharpenPercent(int newSharpenPercent)
	{
		sharpenPercent = newSharpenPercent;
	}

	public int getSharpenPercent()
	{
		return sharpenPercent;
	}

	public boolean isDisableColorSubsampling()
	{
		return disableColorSubsampling;
	}

	public void setDisableColorSubsampling(boolean disableColorSubsampling)
	{
		this.disableColorSubsampling = disableColorSubsampling;
	}

	public boolean isHiDPIImages()
	{
		return imageScale > 1;
	}

	public void setHiDPIImages(boolean hiDPI)
	{
		int oldImageScale = imageScale;
		imageScale = hiDPI ? 2 : 1;
		firePropertyChange ("imageScale", oldImageScale, imageScale);
	}

	public void useScaledImagesAsOriginals(boolean use)
	{
		_useScaledImagesAsOriginals = use;
	}

	public void setClassicReaders(boolean newClassicReaders)
	{
		classicReaders = newClassicReaders;
	}

	public boolean isClassicReaders()
	{
		return classicReaders;
	}

	public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon)
	{
		useThumbForFolderIcon = newUseThumbForFolderIcon;
	}

	public boolean isUseThumbForFolderIcon()
	{
		return useThumbForFolderIcon;
	}

	public void setCpuCores(int c)
	{
		cpuCores = c;
	}

	public int getCpuCores()
	{
		return cpuCores;
	}

	public void setSlides(boolean newSlides)
	{
		slides = newSlides;
		// Turning slides off also drops the slide template.
		if (!newSlides) {
			slideTemplate = null;
		}
	}

	public boolean isSlides()
	{
		return slides;
	}

	public void setDateFormat(String newDateFormat)
	{
		dateFormat = newDateFormat;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	@Unbound
	public DateFormat getDateFormatAsObject()
	{
		return df;
	}

	public ImageInfoFormatter getImageInfoFormatter()
	{
		return formatter;
	}

	public Color getImageBackgroundColor()
	{
		return imageBackgroundColor;
	}

	public void setImageBackgroundColor(Color backgroundColor)
	{
		imageBackgroundColor = backgroundColor;
	}

	public void processTemplateFile(File source, File dest) throws IOException, ElementException, ScriptException
	{
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator);
		// Writes UTF-8 when writeUTF8 is set, otherwise textEncoding.
		page.writeChangesBg(data, writeUTF8 ? "UTF-8" : textEncoding);
	}

	public void processTemplateFile(File source, Writer writer) throws IOException, ElementException, ScriptException
	{
		String data = astCache.get(source).eval(evaluator);
		writer.write(data);
	}

	@Unbound
	public ASTCache getASTCache()
	{
		return astCache;
	}

	public String processTemplate(String s) throws ElementException, ScriptException
	{
		return new AST(this, new Section(s)).eval(evaluator);
	}

	public String processSection(Section sec, Scope vars) throws ElementException, ScriptException
	{
		return new AST(this, sec).eval(evaluator, vars);
	}

	public String processSection(Section sec, Map<String, Object> vars) throws ElementException, ScriptException
	{
		return new AST(this, sec).eval(evaluator, new Scope(vars));
	}
	
	public void processTemplateFile(File source, File dest, Map vars)
		   throws IOException, ElementException, ScriptException
	{
		processTemplateFile(source, dest, vars, writeUTF8 ? "UTF-8" : textEncoding);
	}

	private void processTemplateFile(File source, File dest, Map vars, String encoding)
		   throws IOException, ElementException, ScriptException
	{
		TargetPage page = new TargetPage(dest);
		String data = astCache.get(source).eval(evaluator, new Scope(vars));
		page.writeChangesBg(data, encoding);
	}

	@Deprecated
	public File[] listFiles(File dir, boolean includeDirs, File outputDir) throws IOException
	{
		FileCollection fc = new FileCollection(this, dir);
		FileFilter filter;
		if (includeDirs)
			filter = new AlbumFileFilter(this);
		else
			filter = new AlbumFileFilter(this, null, ignorePattern);
		return fc.listFiles(filter).toArray(File[]::new);
	}

	private void cleanIfRequested(File dir) throws IOException
	{
		IO.createDirectories(dir.toPath());
		// The directory is always created. It is emptied only when the config asks for cleaning
		// and images are not being appended.
		if (cfg.isCleanOutputFiles() && !appendImages) {
			IO.emptyDir(dir);
		}
	}

	private AlbumObject[] limitTo(AlbumObject[] arr, int max)
	{
		// A max of zero or less means no limit. With max 3 and five entries, the first three are
		// kept. When nothing is cut, the same array is returned.
		if (max > 0 && max < arr.length) {
			AlbumObject[] limited = new AlbumObject[max];
			System.arraycopy(arr, 0, limited, 0, max);
			return limited;
		} else {
			return arr;
		}
	}

	private static List<AlbumObject> excludePages(List<AlbumObject> all)
	{
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all) {
			if (ao.getCategory()!=Category.webPage) {
				filtered.add(ao);
			}
		}
		return filtered;
	}

	private static AlbumObject[] excludeCategory(AlbumObject[] all, Category excludeCat)
	{
		boolean anyExcluded = false;
		List<AlbumObject> filtered = new ArrayList<AlbumObject>();
		for (AlbumObject ao : all) {
			if (ao.getCategory() != excludeCat) {
				filtered.add(ao);
			} else {
				anyExcluded = true;
			}
		}
		// The input array itself is returned when nothing matched, so callers must not assume they
		// got a copy.
		return anyExcluded ? filtered.toArray(new AlbumObject[filtered.size()]) : all;
	}

}
