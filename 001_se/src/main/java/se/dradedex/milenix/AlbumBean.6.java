package se.dradedex.milenix;

import bsh.BshScriptEngine;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.adobe.internal.xmp.XMPException;
import com.drew.metadata.MetadataException;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javafx.util.Pair;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.swing.JComponent;
import net.milenix.util.Profiler;
import net.milenix.util.WorkerPool;
import se.dradedex.io.LinkFile;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.ScriptExceptions;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	Scope globalVariables;
	Dimension folderThumbDim = null;
	private Set<String> contributors = new HashSet<>();
	private AlbumProject currentProject;
	private MileNixContext context;
	private boolean subdirs = true;
	private boolean updatedDirsOnly = false;
	private boolean metaData = true;
	private String skin = "Plain";
	private String style = "Dark.css";
	private DateFormat df = new SafeSimpleDateFormat();
	private DateFormat mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	transient AlbumObject root;
	private Object slideModel;
	private static final WorkerPool bigPool = new WorkerPool(Integer.parseInt(System.getProperty("ioThreads", "24")));
	ScriptEnginePool scriptEnginePool;
	ASTEvaluator evaluator;

	void registerVariables(final AlbumObject ao, File outputDir, boolean calculateSizes) throws IOException, ScriptException {
		try (Profiler.Sample _s = Profiler.profile()) {
			// Returns early if the object already has variables, so a second call for the same
			// object does nothing and keeps the first scope.
			if (((AlbumObjectImpl)ao).peekVars() != null) {
				return;
			}
			File file = ao.getFile();
			Scope vars = new Scope(globalVariables).name("Album Object");
			// The scope is attached to the object before it is filled; "current" and "local" both
			// refer to this same scope.
			ao.setVars(vars);
			vars.put("currentObject", ao);
			vars.put("current", vars);
			String pageType;
			switch (ao.getCategory()) {
				case folder    : pageType = "index"; break;
				case webPage : pageType = "page" ; break;
				default: pageType = "slide";
			}
			vars.put("pageType", pageType);
			vars.put("fileCategory", ao.getCategory());
			vars.put("local", vars.getMap());
			vars.put("currentFile", file);
			vars.put("comment", ao.getComment());
			vars.put("fileTitle", ao.getTitle());
			String fileName = file.getName();
			VideoProcessor vp = getVideoProcessor();
			// For supported video formats the page links to the original's name when originals are
			// included, otherwise to the name of the converted file in the output folder.
			if (vp.isFormatSupported(file)) {
				if (ao.isIncludeOriginal()) {
					fileName = ao.getName();
				} else {
					fileName = vp.getOutputVideoFile(file, outputDir).getName();
				}
			}
			vars.put("fileName", fileName);
			vars.put("fileDate", new FormattedDate(file.lastModified(), df));
			vars.put("addedDate", new FormattedDate(ao.getWhenAdded(), df));
			vars.put("addedDateRSS", mediaRssDf.format(new Date(ao.getWhenAdded())));
			vars.put("fileDateRSS", mediaRssDf.format(new Date(file.lastModified())));
			vars.put("rating", ao.getRating());
			vars.put("flag", ao.getFlag());
			XmpManager xmp = ao.getXmpManager();
			// Contributors are read only from image XMP data, and a failed read is ignored. The
			// lock is needed because the array overload runs this method for many objects at once
			// on the shared pool.
			if (xmp != null && ao.getCategory() == Category.image) {
				try {
					String from = xmp.getMileNixProperty("from");
					if (from != null) {
						synchronized (this) {
							contributors.add(from);
						}
					}
				} catch (XMPException ex) {}
			}
			if (!ao.isFolder()) {
				vars.put("fileSize", file.length());
				vars.put("label", IO.baseName(fileName));
				FileFilters.FileType ft = FileFilters.getFileType(file);
				if (ft != null) {
					vars.put("typeName", ft.name);
					if (ft.mimeType != null) {
						vars.put("mimeType", ft.mimeType);
					}
				}
			} else {
				vars.put("folder", true);
				vars.put("label", fileName);
			}

			// A web page may carry a ja:ui element whose BeanShell content must evaluate to a
			// class. That class is built with its no-argument constructor and then given the
			// plugin context, the album object and a saved state, depending on the interfaces it
			// implements.
			if (ao.getCategory() == Category.webPage) {
				assertPageUpdated(ao);
				Interpreter i = new Interpreter();
				NameSpace ns = i.getNameSpace();
				ns.importPackage("se.dradedex.milenix");
				ns.importPackage("se.dradedex.util");
				ns.importPackage("se.dradedex.component");
				String doc = IO.readTextFile(LinkFile.getResolvedTarget(ao));
				try {
					Element elem = Elements.getElementByName("ja:ui", doc, false);
					if (elem != null && "ja:ui".equals(elem.getName())) {
						setVars(vars, i);
						Object ret = i.eval(elem.getContent().toString());
						if (ret instanceof Class) {
							JComponent customUI = (JComponent)((Class)ret).getDeclaredConstructor().newInstance();
							if (customUI instanceof MileNixPlugin) {
								((MileNixPlugin)customUI).init(context.getPluginContext());
							}
							if (customUI instanceof EditListener) {
								((EditListener)customUI).setAlbumObject(ao);
							}
							if (customUI instanceof EditListener2) {
								((EditListener2)customUI).saveState();
							}
						} else {
							throw new EvaluationException("Content of ja:ui element not evaluating to a class declaration");
						}
					}
				} catch (EvalError e) {
					// BeanShell errors keep their source file and line. The other failures are
					// wrapped unchecked and then wrapped again below with the file name.
					throw new ScriptException(e.getMessage(), e.getErrorSourceFile(), e.getErrorLineNumber());
				} catch (ReflectiveOperationException | ScriptException | EvaluationException | ElementException ex) {
					throw new RuntimeException("Custum UI scripting error", ex);
				}
			}

			// The result is discarded; the call is made before the properties are copied.
			ao.getRepresentingImageFile();
			addProperties(ao, vars);
			// Relies on addProperties having run. The clip length prefers videoClipLength over
			// videoDuration.
			if (vars.containsKey("videoDuration")) {
				TimeCode videoDuration = (TimeCode)vars.get("videoDuration");
				TimeCode videoClipLength = (TimeCode)vars.get("videoClipLength");
				TimeCode clipLength = videoClipLength != null ? videoClipLength : videoDuration;
				vars.put("clipLength", clipLength.toShortString());
			}
			// Metadata read failures are printed and the object is still processed.
			if (metaData) {
				try {
					addImageInfo(ao, vars);
				} catch (MetadataException | ArrayIndexOutOfBoundsException ex) {
					System.err.println(ex);
				}
			}

			// If the orientation cannot be read, "orientation" is left unset and the sizes below
			// are worked out as for normal orientation.
			Orientation orientation;
			try {
				orientation = ao.getOrientation();
				vars.put("orientation", orientation);
			} catch (ArrayIndexOutOfBoundsException ex) {
				System.err.println("For file " + ao);
				ex.printStackTrace(System.err);
				orientation = Orientation.normal;
			}
			// Runs after addProperties, so a user variable replaces a property with the same key.
			addUserVariables(ao, vars);
			if (calculateSizes) {
				addFilteredImageSizes(ao, orientation);
			}

			addImageLinks(ao, outputDir, outputDir);

			// Size and format come from the representing object, such as a folder's thumbnail
			// source, or from the object itself if it has none.
			AlbumObject rep1 = ao.getRepresentingAlbumObject();
			if (rep1 == null) {
				rep1 = ao;
			}
			FileFilters.BasicImageInfo info = rep1.getImageInfo();
			int originalWidth = info.width;
			int originalHeight = info.height;

			vars.put("formatName", info.formatName);
			vars.put("originalWidth", originalWidth);
			vars.put("originalHeight", originalHeight);

			if (vars.containsKey("mostphotosImageId")) {
				// The site URL pattern gets the image id as argument {0}.
				vars.put("buyImageUrl", MessageFormat.format(MileNixSite.getInstance().getBuyImageUrl(), vars.get("mostphotosImageId").toString()));
			}
		} catch (RuntimeException ex) {
			// Only unchecked exceptions gain the file name; IOException and ScriptException pass
			// through unchanged.
			throw new RuntimeException("Error processing " + ao.getFile(), ex);
		}
	}

	private void addProperties(AlbumObject ao, Scope vars) {
		AlbumObjectProperties properties = ao.getProperties();
		File file = ao.getFile();
		for (String key: properties.keySet()) {
			vars.put(key, properties.get(key));
		}
		// Folders expose their comment as "description" only when the skin does not keep a
		// separate description.
		if (ao.isFolder() && !getSkinProperties().isSeparateDescription()) {
			vars.put("description", ao.getComment());
		}
		String title = ao.getTitle();
		vars.put("title", title);
		vars.put(ao.isFolder() ? "folderTitle" : "fileTitle", title);
		// "title" falls back to the file name when empty, for example "beach.jpg" becomes "beach"
		// for a file but stays "beach.jpg" for a folder. "fileTitle" and "folderTitle" keep the
		// raw value, which may be null or empty.
		if (title == null || title.length() <= 0) {
			vars.put("title", ao.isFolder() ? file.getName() : IO.baseName(file.getName()));
		}
	}

	private void addUserVariables(AlbumObject ao, Scope vars) {
		AlbumObjectProperties props = ao.getProperties();
		Map userVars = (Map)props.get("userVariables");
		if (userVars != null) {
			// With a slide model, user variable values are converted to the model's data types
			// before they are copied.
			if (slideModel != null) {
				setDataTypes(userVars, slideModel, false);
			}
			vars.putAll(userVars);
		}
	}

	/**
	 * Runs in parallel. Objects that fail with I/O or script errors are collected and reported,
	 * and the rest go on; any other runtime exception escapes.
	 */
	private Collection<AlbumObject> registerVariables(AlbumObject[] objects, final File outputDir) {
		final Collection<AlbumObject> errorObjects = new ArrayList<>();
		bigPool.process(Arrays.asList(objects),
				stream -> {
					stream.forEach(ao -> {
						try {
							registerVariables(ao, outputDir, true);
						} catch (UncheckedIOException | IOException | ScriptException t) {
							t.printStackTrace(System.err);
							// The list is a plain ArrayList shared by the pool's threads.
							synchronized (errorObjects) {
								errorObjects.add(ao);
							}
							fireErrorOccured(t, ao);
						}
					});
				});
		return errorObjects;
	}

	public void processScript(File f) throws IOException, ScriptException {
		// The global scope is created on first use and then reused by later calls.
		if (globalVariables == null) {
			globalVariables = new Scope();
			addGlobals(globalVariables, false);
		}
		processScript(f, globalVariables);
	}

	private Map<File, Pair<Long, javax.script.CompiledScript>> compiledScriptCache = new HashMap<>();
	private long lastMadeDate;
	private String imageSettingsHash;
	private String lastImageSettingsHash;
	private String videoSettingsHash;
	private String lastVideoSettingsHash;
	private String folderThumbSettingsHash;
	AlbumObject[] currentObjects;
	AlbumObject[] reallyAllObjects;

	public void processScript(File f, Bindings vars) throws IOException, ScriptException {
		if (f.exists()) {
			String content;
			ScriptLanguage lang = ScriptLanguage.extensionOf(IO.extensionOf(f));
			ScriptEngine scriptEngine = null;
			try {
				if (scriptEnginePool == null) {
					initInterpreter();
				}
				scriptEngine = scriptEnginePool.get(lang);
				if (scriptEngine == null) {
					throw new RuntimeException("AAAAA it's null");
				}
				// The file name is pushed so script errors can name the file. The pop in finally
				// runs only if an engine was obtained.
				ScriptExceptions.pushFileName(f, scriptEngine);
				// No cache for beanshell
				if (scriptEngine instanceof Compilable && !(scriptEngine instanceof BshScriptEngine)) {
					Pair<Long, javax.script.CompiledScript> cached = compiledScriptCache.get(f);
					javax.script.CompiledScript cs;
					// A cache entry is reused only while the file has not been modified after it
					// was compiled.
					if (cached != null && cached.getKey() >= f.lastModified()) {
						cs = cached.getValue();
						if (MileNix.logger.isLoggable(Level.FINER))
							System.out.println("Cache hit for " + f);
					} else {
						content = IO.readTextFile(f);
						if (MileNix.logger.isLoggable(Level.FINE))
							System.out.println("Compiling " + f);
						try (Profiler.Sample _s = Profiler.profile("Compiling script")) {
							cs = ((Compilable) scriptEngine).compile(content);
						}
						compiledScriptCache.put(f, new Pair<>(f.lastModified(), cs));
					}
					processExpression(cs, vars, scriptEngine);
				} else {
					content = IO.readTextFile(f);
					processExpression(content, vars, scriptEngine);
				}
			} catch (ScriptException ex) {
				// The script exception is rebuilt with the file and line number.
				throw se.dradedex.util.ScriptException.of(ex, f, ex.getLineNumber());
			} finally {
				if (scriptEngine != null) {
					ScriptExceptions.popFileName(scriptEngine);
				}
			}
		}
	}

	@Deprecated
	public void processBeanShellFile(File f) throws ElementException, IOException {
		processBeanShellFile(f, globalVariables);
	}

	@Deprecated
	void processBeanShellFile(File f, Scope vars) throws ElementException, IOException {
		if (f.exists()) {
			String content = IO.readTextFile(f);
			ScriptEngine scriptEngine = scriptEnginePool.get(ScriptLanguage.BEANSHELL);
			try {
				ScriptExceptions.pushFileName(f, scriptEngine);
				processExpression(content, vars, scriptEngine);
			} catch (ScriptException ex) {
				throw new ElementException(ex);
			} finally {
				ScriptExceptions.popFileName(scriptEngine);
			}
		}
	}

	Object processExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
		return processExpression(expr, evaluator.getScope(), scriptEngine);
	}

	Object processExpression(String expr, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
		setVars(vars, scriptEngine);
		return doProcessExpression(expr, scriptEngine);
	}

	Object doProcessExpression(String expr, ScriptEngine scriptEngine) throws ScriptException {
		try {
			try (Profiler.Sample _s = Profiler.profile("Process expression")) {
				if (MileNix.logger.isLoggable(Level.FINEST)) {
					System.out.println("-------------------------");
					System.out.println("Evaluating expression: ");
					System.out.println(expr);
					System.out.println("-------------------------");
				}
				return scriptEngine.eval(expr);
			}
		} catch (ScriptException ex) {
			// An abort raised inside the script is unwrapped so callers see the abort itself, not
			// a script error.
			if (ex.getCause() instanceof OperationAbortedException) {
				throw (OperationAbortedException)ex.getCause();
			}
			throw ex;
		} catch (RuntimeException ex) {
			System.err.println("Encountering " + ex + " when evaluating: " + expr);
			throw ex;
		}
	}

	private Object processExpression(javax.script.CompiledScript script, Bindings vars, ScriptEngine scriptEngine) throws ScriptException {
		try {
			try (Profiler.Sample _s = Profiler.profile("Process compiled expression")) {
				setVars(vars, scriptEngine);
				Object ret = script.eval();
				return ret;
			}
		} catch (ScriptException ex) {
			if (ex.getCause() instanceof OperationAbortedException) {
				throw (OperationAbortedException)ex.getCause();
			}
			throw ex;
		} catch (RuntimeException ex) {
			System.err.println("Encountering " + ex + " when evaluating: " + script);
			throw ex;
		}
	}

	@Deprecated
	public int countFiles(File dir) throws IOException {
		return countFiles(dir, new LinkedHashSet<File>());
	}

	/**
	 * visited holds only the current chain of folders, with links resolved, in order for the error
	 * message. A folder reached through two separate branches is counted twice; only a folder that
	 * contains itself is an error.
	 */
	private int countFiles(File dir, LinkedHashSet<File> visited) throws IOException {
		int counter = 0;
		dir = LinkFile.targetOf(dir);
		if (visited.contains(dir)) {
			throw new CircularFolderReferenceException(dir, visited);
		}
		visited.add(dir);
		FileCollection fc = new FileCollection(this, dir);
		Collection<File> filesDirs = fc.listFiles(new AlbumFileFilter(this));
		// A folder that cannot be listed counts as zero files.
		if (filesDirs == null) {
			visited.remove(dir);
			return 0;
		}
		for (File filesDir: filesDirs) {
			if (filesDir.isDirectory()) {
				if (subdirs) {
					counter += countFiles(filesDir, visited);
				}
			} else {
				counter ++;
			}
		}
		visited.remove(dir);
		return counter;
	}

	private long countTotalFiles(AlbumObject folder, File outputDir) throws IOException {
		try (Profiler.Sample _s = Profiler.profile()) {
			// When the whole tree is rebuilt, every object is counted in parallel and in no set
			// order. Web pages are skipped, an excluded object counts only if it is its parent's
			// representing object, and folders count only when folder thumbnails are made.
			if (subdirs && !updatedDirsOnly) {
				TreeCollection tc = new TreeCollection(folder, EnumSet.of(IncludeOption.EXCLUDED_FILES, IncludeOption.HIDDEN));
				tc.ordered(false);
				return (Long) bigPool.process(tc,
						stream -> stream
								.filter(ao -> Category.webPage != ao.getCategory())
								.filter(ao -> ao.isIncluded() || ao.getParent().getRepresentingAlbumObject() == ao)
								.filter(ao -> !ao.isFolder() || folderThumbDim != null)
								.count());
			}
			// Otherwise the tree is walked and folders that don't need processing are skipped.
			return countTotalFiles(folder, outputDir, new LinkedHashSet<File>());
		}
	}

	/**
	 * Count the total number of files to process below the given folder.
	 */
	private int countTotalFiles(AlbumObject folder, File outputDir, LinkedHashSet<File> visited) throws IOException {
		int counter = 0;
		if (visited.contains(folder.getFile())) {
			throw new CircularFolderReferenceException(folder.getFile(), visited);
		}
		visited.add(folder.getFile());
		for (AlbumObject ao: folder.getChildren(false)) {
			Category cat = ao.getCategory();
			if (cat == Category.webPage) {
				continue;
			}
			if (!ao.isIncluded() && ao.getParent().getRepresentingAlbumObject() != ao) {
				continue;
			}
			if (ao.isFolder()) {
				File outputSubDir = new File(outputDir, ao.getName());
				if (subdirs) {
					if (needsToProcessDir(ao, outputSubDir)) {
						counter += countTotalFiles(ao, outputSubDir, visited);
					}
				}
				// Each folder adds one item when folder thumbnails are made.
				if (folderThumbDim != null) {
					counter++;
				}
			} else {
				counter++;
			}
		}
		visited.remove(folder.getFile());
		return counter;
	}

	void quickInit() throws IOException, OperationAbortedException, ScriptException {
		prepareMakeAlbum(false, false);
	}

	public void init() throws IOException, OperationAbortedException, ScriptException {
		prepareMakeAlbum(false);
	}

	@Unbound
	public boolean isDirty() {
		// isDirty runs init first. A project with no saved settings always counts as dirty.
		try {
			init();
		} catch (IOException | ScriptException | OperationAbortedException ex) {
			throw new RuntimeException(ex);
		}
		ProjectSettings last = (ProjectSettings)root.getProperties().get("projectSettings");
		if (last == null) {
			return true;
		}
		return !new ProjectSettings(this).unionEquals(last);
	}

	@Override
	public MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		return makeAlbum(false);
	}

	@Override
	public MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException {
		return makeAlbum(true);
	}

	AlbumObjectProperties getProjectProperties() {
		// Settings are read from the project's root folder when one is set, else from the album
		// root.
		if (currentProject != null && currentProject.getRootFolder() != null) {
			return currentProject.getRootFolder().getProperties();
		}
		return root.getProperties();
	}

	private boolean isSkinOrStyleChanged() {
		AlbumObjectProperties props = getProjectProperties();
		ProjectSettings settings = (ProjectSettings)props.get("projectSettings");
		if (settings != null) {
			// Without saved settings this reports no change.
			return !skin.equals(settings.main.get("skin")) ||
					!style.equals(settings.main.get("style"));
		}
		return false;
	}

	private boolean isNoLongerIncludeOriginals() {
		AlbumObjectProperties props = getProjectProperties();
		ProjectSettings settings = (ProjectSettings)props.get("projectSettings");
		if (settings != null) {
			// True only when originals were included last time and are now turned off.
			return   "true".equals(settings.main.get("includeOriginals")) && !isIncludeOriginals();
		}
		return false;
	}
}
