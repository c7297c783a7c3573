package se.dradedex.milenix;
import java.awt.Dimension;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.script.ScriptException;
import net.milenix.OutputFormat;
import net.milenix.util.Profiler;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.Replacer;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;
import se.dradedex.util.TargetPage;

/**
 * The fields under "Variables that represent state" are overwritten for every folder and index
 * page. One instance can therefore render only one page at a time.
 */
@SuppressWarnings("unchecked")
public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	// Configuration
	private final Config cfg = Config.getConfig();

	Scope globalVariables;

	/** Store variables for files (extracted from templates) */
	Map<File, Scope> fileVariables;

	public AST indexAST;

	private boolean mediaRSS = true, widgetInjection = true;

	/**
	 * The Thumbnail dimension.
	 */
	Dimension thumbDim = new Dimension(124, 124);

	Dimension folderThumbDim = null;

	/**
	 * Number of colums per page.
	 */
	private int cols = 6,
	/**
	 * Number of rows per page.
	 */
	rows = 4, imageScale = 1, thumbScale = 1;

	// Background Image
	private ThemeImageProcessor themeImageProcessor = null;

	private String
	/**
	 * The home page link
	 */
	homepageAddress = "",
			/**
			 * The index page name
			 */
			indexPageName = "index", framesetPageName,
			/**
			 * The Internet address
			 */
			albumAddress = "",
			/**
			 * Name of the skin
			 */
			skin = "Plain",
			/**
			 * CSS style sheet
			 */
			style = "Dark.css",
			/**
			 * A string to place before each thumbnail name.
			 */
			thumbnailPrefix = "",
			/**
			 * A string to place before each image name.
			 */
			closeupPrefix = "",
			/**
			 * The extension for the generated pages.
			 */
			pageExtension = ".html";

	private boolean frames;

	private String textEncoding;

	private boolean writeUTF8 = true;

	/**
	 * Output format for the generated images, i.e JPG, GIF, BMP
	 */
	OutputFormat outputFormat = OutputFormat.JPEG;

	private DateFormat df = new SafeSimpleDateFormat(),
			mediaRssDf = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	public File skinDir = cfg.chainedSkinsDir.getFile(skin);

	private File resDir;

	/**
	 * Object representing the root folder of the gallery.
	 */
	transient AlbumObject root;

	/**
	 * Output directory
	 */
	File rootOutputDir;

	private PageNamer pageNamer;

	private LicenseManager licenseManager;

	private ChainedObjects chainedObjects = null;

	/**
	 * Skin properties are properties that the skin can customize itself in the file skin.properties
	 */
	private SkinProperties skinProperties = new SkinProperties(skinDir);

	// Variables that represent state
	int currentRows;

	int indexNum;

	int imagesPerIndex;

	int indexImageCount;

	Scope indexVariables;

	ASTEvaluator evaluator;

	AlbumObject[] currentObjects;

	AlbumObject[] reallyAllObjects;

	/**
	 * Creates the scope holding the variables used on the index pages of a folder.
	 * 
	 * @param folder the folder to create variables for
	 * @param outputDir the output directory of the folder
	 * @param visibleObjects the objects that will appear on the index pages
	 * @param objects all objects of the folder
	 * @param level the depth of the folder in the album
	 * @return the folder variables
	 */
	private Scope createFolderVars(AlbumObject folder, File outputDir,
			AlbumObject[] visibleObjects, AlbumObject[] objects, int level) {

		Scope vars = new Scope(globalVariables).name("FolderVars");
		File imageDir = folder.getFile();
		String absolutePath;

		imagesPerIndex = rows * cols;
		// Zero rows means no row limit. 999 rows per page puts every item on one page in practice,
		// e.g. 5994 items with 6 columns.
		if (rows == 0) imagesPerIndex = 999 * cols;

		// A partial last page counts as a page, e.g. 25 items at 24 per page give 2 pages. An
		// empty folder gives 0, which is raised to 1 so first and last page names still exist.
		int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
		if (totalIndexes == 0) totalIndexes = 1;

		addProperties(folder, vars);

		vars.put("level", level);
		vars.put("imageDirectory", imageDir);
		vars.put("currentFolder", folder);
		vars.put("currentObject", folder);
		vars.put("parentImageDirectory", folder.getParent() != null ? folder.getParent() : null);
		vars.put("outputDirectory", outputDir);
		vars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
		vars.put("lastIndexPage",
				encode(pageNamer.getIndexName(imageDir, totalIndexes - 1)));
		vars.put("files", toFileArray(visibleObjects));
		vars.put("currentObjects", currentObjects);
		vars.put("fileVariables", fileVariables);
		vars.put("totalImages", objects.length);
		vars.put("currentDate", df.format(new Date()));
		vars.put("pageType", "index");
		vars.put("children", new Paginator(this, Arrays.asList(reallyAllObjects)));
		Locale locale = (Locale) vars.get("localeObject");
		if (locale != null) vars.put("language", locale.getLanguage());

		absolutePath = "";
		if ((albumAddress.length() > 0) || root.getProperties().containsKey("albumURL")) {
			absolutePath = albumAddress;
			if (absolutePath.length() == 0) absolutePath = root.getProperties().get("albumURL", "");
			if (absolutePath.length() > 0) {
				if (!absolutePath.trim().toLowerCase().startsWith("http"))
					absolutePath = "http://" + absolutePath;
				absolutePath = IO.combinePaths(absolutePath, folder.getPathFromRoot());
				absolutePath = IO.combinePaths(absolutePath, "/");
			}
			vars.put("absolutePath", encode(absolutePath));
		}

		// Order for the parent link: the parent's own index page for a subfolder without frames,
		// then the user's home page, then a known page already in the parent output directory. If
		// none applies, parentIndexPage stays unset.
		if (folder.getParent() != null && !frames) { // Subfolder without frames
			String name = (String) folder.getVars().get("indexPage");
			if (name == null) name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
			vars.put("parentIndexPage", "../" + name);
		} else if (homepageAddress.length() > 0) { // User specified home page
			vars.put("parentIndexPage", homepageAddress);
		} else { // Existing web page in the parent directory, if any
			String parentWeb = getExistingWeb(outputDir.getParentFile());
			if (parentWeb != null) vars.put("parentIndexPage", "../" + parentWeb);
		}

		// Chained folders link to the previous and next folder's index page, and count as a single
		// page.
		if (getChainedObjects() != null) {
			vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder, true));
			vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder, true));
			vars.put("indexNum", 1);         // There's only one page
			vars.put("totalIndexes", 1);
		}

		String rootPath = IO.relativePath(rootOutputDir, outputDir);
		vars.put("rootPath", rootPath);
		// Without a shared resource directory, each folder gets its own styles.css, which
		// makeIndexPages writes when resDir is null.
		vars.put("resPath", resDir != null ? IO.relativePath(resDir, outputDir) : "gifs");
		vars.put("stylePath", resDir != null ? IO.relativePath(resDir, outputDir) + "/styles.css"
				: "styles.css");

		if (themeImageProcessor != null) {
			Dimension dim = themeImageProcessor.getFinalThemeImageDim(folder);
			if (dim != null) {
				vars.put("themePath", IO.urlEncode(themeImageProcessor.getThemePath(folder)));
				vars.put("themeWidth", dim.width);
				vars.put("themeHeight", dim.height);
			}
		}

		addUserVariables(folder, vars);
		return vars;
	}

	/**
	 * Makes all index pages for an album folder.
	 * 
	 * @param folder the actual folder object
	 * @param outputDir the output directory for the pages
	 * @param visibleObjects all image objects for the folder that will appear
	 *            on index pages, i.e. not captions or movies
	 * @param folderVars a scope containing the variables used in the template
	 */
	
	private void makeIndexPages(AlbumObject folder, File outputDir,
			AlbumObject[] visibleObjects, Scope folderVars) throws IOException, ElementException, ScriptException {

		try (Profiler.Sample s0 = Profiler.profile()) {
			File imageDir = folder.getFile();

			// Relies on imagesPerIndex having been set by createFolderVars, so that method must
			// run for this folder first. Either way an empty folder still gets one index page.
			int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
			if (totalIndexes == 0) totalIndexes = 1;
			// Forcing one page also limits the loop to the first imagesPerIndex items, because the
			// per-page counts below are still derived from imagesPerIndex.
			if (skinProperties.isSet("singleIndexPage")) totalIndexes = 1;
			if (resDir == null) { // process the CSS file
				File styleFile = new File(skinDir, "styles/" + style);
				if (style != null && styleFile.exists())
					processTemplateFile(styleFile, new File(outputDir, "styles.css"));
			}

			File framesetFile = new File(skinDir, "frameset.htt");
			if (framesetFile.exists()) {
				processTemplateFile(framesetFile, new File(outputDir, framesetPageName + pageExtension));
			}

			// Create a list (collection) of all the folder's children
			Paginator children = new Paginator(this, Arrays.asList(reallyAllObjects));

			indexNum = 0;
			while (indexNum < totalIndexes) {
				TargetPage indexPage = new TargetPage(new File(outputDir, pageNamer.getIndexName(
						imageDir, indexNum)));

				indexVariables = new Scope(folderVars).name("IndexVars");

				indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir, indexNum)));
				// The last page holds only the remainder, e.g. 25 items at 24 per page give 24 on
				// page 0 and 1 on page 1. An empty folder gives 0 here.
				indexImageCount = Math.min(imagesPerIndex, visibleObjects.length - indexNum
						* imagesPerIndex);
				indexVariables.put("indexImageCount", indexImageCount);
				// A partial row counts as a row, e.g. 1 item with 6 columns gives 1 row. Zero
				// items give 0 rows.
				currentRows = (int) Math.ceil((double) indexImageCount / cols);
				indexVariables.put("currentRows", currentRows);
				// Page-specific children and numbering are set only when there are several pages.
				// A single page keeps the folder-level values, including the 1/1 set for chained
				// folders.
				if (totalIndexes > 1) {
					indexVariables.put("children", children.page(indexNum));
					indexVariables.put("indexNum", indexNum + 1);
					indexVariables.put("totalIndexes", totalIndexes);
					if (indexNum > 0)
						indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir,
								indexNum - 1)));
					if (indexNum < totalIndexes - 1)
						indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir,
								indexNum + 1)));
				}

				// Each object on this page gets this page's scope as its outer scope before
				// evaluation, so its template lookups fall through to page, folder and global
				// variables. imageNum is 1-based across the whole folder, so page 1 at 24 per page
				// starts at 25.
				for (int i = indexNum * imagesPerIndex; i < visibleObjects.length
						&& i < imagesPerIndex * (indexNum + 1); i++) {

					Scope locals = visibleObjects[i].getVars();
					locals.setOuter(indexVariables);
					locals.put("imageNum", i + 1);
				}

				String indexContent = indexAST.eval(evaluator, indexVariables);

				if (mediaRSS && !(folder instanceof VirtualFolder)) {
					indexContent = injectMediaRssCode(indexContent, false);
				}

				if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
					indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
				}

				indexPage.writeChangesBg(indexContent, writeUTF8 ? "UTF-8" : textEncoding);

				if (mediaRSS && !(folder instanceof VirtualFolder)) {

					File mediaRSSFile = new File(skinDir, "album.rss");
					// A skin without its own album.rss falls back to the one under the program's
					// system directory. If neither exists, no feed is written.
					if (!mediaRSSFile.exists()) mediaRSSFile = new File(cfg.progDir, "system/album.rss");
					if (mediaRSSFile.exists()) {
						TargetPage mediaRSSPage = new TargetPage(new File(outputDir, "album.rss"));

						try (Profiler.Sample s2 = Profiler.profile("Create MediaRSS")) {
							Scope rssVars = new Scope(folderVars);
							rssVars.put("mediarssPath", "album.rss");
							rssVars.put("mediarssDate", mediaRssDf.format(new Date(outputDir
									.lastModified())));

							// The MediaRSS template is always evaluated with BeanShell
							ASTEvaluator rssEvaluator = evaluator;
							// The RSS template is evaluated with BeanShell. A separate evaluator
							// is built when the page evaluator uses another language, and it is
							// given the global and folder scopes first.
							if (rssEvaluator.getScriptLanguage() != ScriptLanguage.BEANSHELL) {
								rssEvaluator = new ASTEvaluator(this, ScriptLanguage.BEANSHELL);
								rssEvaluator.enterScope(globalVariables);
								rssEvaluator.enterScope(folderVars);
							}

							// Scopes are left in reverse order of entry. The reused page evaluator
							// only pushes and pops rssVars, so its own scope stack is left as it
							// was found.
							rssEvaluator.enterScope(rssVars);
							String data = new AST(this, new Template(mediaRSSFile).toSection(rssVars))
									.eval(rssEvaluator);
							rssEvaluator.exitScope(rssVars);

							if (rssEvaluator != evaluator) {
								rssEvaluator.exitScope(folderVars);
								rssEvaluator.exitScope(globalVariables);
							}

							// The feed is always written as UTF-8, whatever the page encoding
							// setting.
							mediaRSSPage.writeChangesBg(data, Charset.forName("UTF-8"));
						}
					}
				} else {
					// Without the feed (turned off, or a virtual folder), any album.rss left in
					// the output directory is removed.
					new File(outputDir, "album.rss").delete();
				}

				indexNum++;
			}

		}
	}
	
	/**
	 * Returns the widget injection code including its surrounding div and script tags.
	 */
	public String getWidgetInjectionCode(String pageType, String rootPath) {
		return getWidgetInjectionCode(pageType, rootPath, true);
	}

	/**
	 * @param doc the document to inject mediaRSS code into
	 * @param slide whether this string is for the slide page
	 */
	private String injectMediaRssCode(String doc, boolean slide) {
		// Slide pages sit one directory below the feed, hence "../".
		String path = slide ? "../" : "";
		path += "album.rss";
		String injectCode = 
			"<link rel=\"alternate\" href=\""
			+ path + "\" type=\"application/rss+xml\""
			+ (isXHTML(doc) ? "/>" : ">");

		// The link goes before the first closing head tag in either all-lower or all-upper case.
		// Other casings or a missing tag leave the document unchanged.
		int i1 = doc.indexOf("</head>");
		int i2 = doc.indexOf("</HEAD>");
		if (i1 < 0) i1 = Integer.MAX_VALUE;
		if (i2 < 0) i2 = Integer.MAX_VALUE;
		int headIndex = Math.min(i1, i2);
		if (headIndex < Integer.MAX_VALUE) {
			String firstPart = doc.substring(0, headIndex);
			String lastPart = doc.substring(headIndex);
			doc = firstPart + injectCode + "\r\n" + lastPart;
		}
		return doc;
	}

	private String injectWidgetCode(String doc, String pageType, String rootPath) {
		String injectCode = getWidgetInjectionCode(pageType, rootPath);

		// The code goes before the last closing body tag. A tag at position 0 or no tag leaves the
		// document unchanged.
		int i1 = doc.lastIndexOf("</body>");
		int i2 = doc.lastIndexOf("</BODY>");
		int bodyIndex = Math.max(i1, i2);
		if (bodyIndex > 0) {
			String firstPart = doc.substring(0, bodyIndex);
			String lastPart = doc.substring(bodyIndex);
			doc = firstPart + injectCode + "\r\n" + lastPart;
		}
		return doc;
	}
	
	String getWidgetInjectionCode(
			String pageType, 
			String rootPath,
			boolean includeWidgetTags) {
		
		StringBuilder injectionCode = new StringBuilder();
		
		// With tags, the container div is in the markup and the loader script is appended to it.
		// Without tags, the output is bare script that creates the container at run time, appends
		// it to the body and loads the script asynchronously.
		if (includeWidgetTags) {
			injectionCode.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
			injectionCode.append("<script>\n");
		}
		
		injectionCode.append("_jaSkin = \"").append(skin).append("\";\n");
		injectionCode.append("_jaStyle = \"").append(style).append("\";\n");
		injectionCode.append("_jaVersion = \"").append(getInternalVersion()).append("\";\n");
		injectionCode.append("_jaGeneratorType = \"").append(System.getProperty("generatorType","desktop")).append("\";\n");
		injectionCode.append("_jaLanguage = \"").append(Config.getConfig().getInterpretedLanguage()).append("\";\n");
		injectionCode.append("_jaPageType = \"").append(pageType).append("\";\n");
		injectionCode.append("_jaRootPath = \"").append(rootPath).append("\";\n");
		
		// A user id of -1 means none is known, so the GUID is emitted instead.
		if (licenseManager.getUserId() != -1) {
			
			injectionCode.append("_jaUserId = \"").append(licenseManager.getUserId()).append("\";\n");
			
		} else {
			
			injectionCode.append("_jaGuid = \"").append(MileNix.getGUID()).append("\";\n");
			
		}
		
		if (includeWidgetTags) {
			
			injectionCode.append("var script = document.createElement(\"script\");\n");
			injectionCode.append("script.type = \"text/javascript\";\n");
			injectionCode.append("script.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
			injectionCode.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
			injectionCode.append("</script>\n");
			
		} else {
			
			injectionCode.append("var milenixWidgetContainer = document.createElement('div');\n");
			injectionCode.append("milenixWidgetContainer.setAttribute('id','jalbumwidgetcontainer');\n");
			
			injectionCode.append("var milenixWidgetScript = document.createElement(\"script\");\n");
			injectionCode.append("milenixWidgetScript.type = \"text/javascript\";\n");
			injectionCode.append("milenixWidgetScript.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://milenix.net/widgetapi/load.js\";\n");
			
			injectionCode.append("milenixWidgetScript.async = true;\n");
			
			injectionCode.append("milenixWidgetContainer.appendChild(milenixWidgetScript);\n");
			injectionCode.append("document.body.appendChild(milenixWidgetContainer);\n");
			
		}

		return injectionCode.toString();
	}
	
	private static boolean isXHTML(String doc) {
		int i = doc.indexOf("<!DOCTYPE");
		// With no DOCTYPE, any "/>" in the document marks it as XHTML. A DOCTYPE without a closing
		// ">" counts as not XHTML.
		if (i == -1) return doc.contains("/>");
		int j = doc.indexOf('>', i);
		if (j == -1) return false;
		// The test only looks inside the DOCTYPE declaration, e.g. one naming XHTML 1.0 Strict
		// matches.
		return doc.substring(i, j).toUpperCase().indexOf("XHTML") > 0;
	}
	
	/**
	 * Both values must interpret as Integer, or the cast throws ClassCastException. The same rule
	 * applies to the two methods below.
	 */
	static Dimension getThumbDim(Scope locals) {
		return new Dimension(
				((Integer) interpretDataType(locals.get("maxThumbWidth"))).intValue(),
				((Integer) interpretDataType(locals.get("maxThumbHeight"))).intValue());
	}

	static Dimension getImageDim(Scope locals) {
		return new Dimension(
				((Integer) interpretDataType(locals.get("maxImageWidth"))).intValue(),
				((Integer) interpretDataType(locals.get("maxImageHeight"))).intValue());
	}

	static Dimension getFolderThumbDim(Scope locals) {
		return new Dimension(
				((Integer) interpretDataType(locals.get("maxFolderThumbWidth"))).intValue(),
				((Integer) interpretDataType(locals.get("maxFolderThumbHeight"))).intValue());
	}
	
	private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
		// Only non-displayable objects without a representing image file use an icon. Icons keep
		// their unscaled size instead of rendition sizes.
		boolean hasIcon = ! ao.isDisplayableImage();

		File repFile = ao.getRepresentingImageFile();
		Scope vars = ao.getVars();
		if (repFile != null) hasIcon = false;

		AlbumObject rep = ao.getRepresentingAlbumObject(true);
		if (rep == null) rep = ao;

		Dimension closeupDim, newDim = ao.getSize();
		closeupDim = newDim;

		if (rep.getCategory() == Category.video) {
			AlbumObjectProperties props = rep.getProperties();
			int videoWidth, videoHeight;
			// For rotated videos the stored width and height are swapped. A missing property falls
			// back to the object's size.
			if (orientation.isRotated()) {
				videoWidth = props.get("videoHeight", newDim.width);
				videoHeight = props.get("videoWidth", newDim.height);
			} else {
				videoWidth = props.get("videoWidth", newDim.width);
				videoHeight = props.get("videoHeight", newDim.height);
			}

			// Scaling happens only when the original is not included and a concrete video
			// resolution is chosen. The result fits inside that resolution.
			if (!rep.isIncludeOriginal()) { // Scale to the chosen video resolution
				VideoResolution vr = getVideoResolution();
				if (vr != VideoResolution.original && vr != VideoResolution.noProcessing) {
					Dimension scaledDim = GraphicsUtilities.fitWithinBounds(videoWidth, videoHeight,
							new Dimension(vr.getWidth(), vr.getHeight()));
					videoWidth = scaledDim.width;
					videoHeight = scaledDim.height;
				}
			}
			vars.put("videoWidth", videoWidth);
			vars.put("videoHeight", videoHeight);
		}

		ImageRenderer imageRenderer = ao.getRenderer();
		Includes includes = getIncludes(ao);
		if (includes.closeup) {
			if (!hasIcon) {
				// Rendition lists are exposed only when there is more than one choice. Photo
				// spheres never get close-up renditions.
				if (imageRenderer.getCloseupRenditions().size() > 1
						&& !PhotoSphere.isPhotoSphere(rep))
					vars.put("imageRenditions", imageRenderer.getCloseupRenditions());
				// The typical rendition size is divided by imageScale, e.g. 2000 wide at scale 2
				// gives 1000.
				closeupDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getCloseupRenditions()).getSize(), 1.0 / imageScale);
			}
			vars.put("imageWidth", closeupDim.width);
			vars.put("imageHeight", closeupDim.height);
		} else {
			vars.put("imageWidth", newDim.width / imageScale);
			vars.put("imageHeight", newDim.height / imageScale);
		}

		// Folder thumbnails use their own bounds when set. Otherwise the general thumbnail bounds
		// apply.
		Dimension thumbDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, ao.isFolder() && folderThumbDim != null ? folderThumbDim : this.thumbDim);
		if (!hasIcon) {
			if (imageRenderer.getThumbRenditions().size() > 1)
				vars.put("thumbRenditions", imageRenderer.getThumbRenditions());
			thumbDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getThumbRenditions()).getSize(), 1.0 / thumbScale);
		}
		vars.put("thumbWidth", thumbDim.width);
		vars.put("thumbHeight", thumbDim.height);
	}

	private static final Set<String> ignoredVars = new HashSet<>();
	
	static {
		ignoredVars.add("explorer");
		ignoredVars.add("licenseManager");
		ignoredVars.add("engine");
		ignoredVars.add("window");
		ignoredVars.add("context");
		ignoredVars.add("licenseManager");
	}
	
	/**
	 * Adds a "$name" replacement for each printable, non-null variable.
	 */
	static Replacer fillReplacer(Replacer replacer, Map variables) {

		// Keys must be Strings, or the cast throws. Null and non-printable values are skipped.
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null && Template.isPrintable(e.getValue()))
				replacer.add("$" + ((String) e.getKey()), e.getValue().toString());
		}
		return replacer;
	}

	/**
	 * Returns the name of the album's start page, i.e. the frameset page
	 * if there is one, otherwise the index page.
	 */
	private String getMileNixWeb() {
		// E.g. no frameset name, "index" and ".html" give "index.html".
		return ((framesetPageName != null) ? framesetPageName : indexPageName) + pageExtension;
	}

	/**
	 * Checks if any of the generally used web pages exists
	 * in <code>dir</code>. Returns the name of the file if
	 * its found, or <code>null</code> otherwise.
	 * @param dir the dir to look in
	 * @return The name of the file found, or <code>null</code>
	 */
	private String getExistingWeb(File dir) {
		// Checked in order and the first hit wins, so the album's own start page is preferred over
		// other index pages.
		String[] indexFiles = new String[] {
			getMileNixWeb(), // MileNix web (incl. frames)
			"index.htm", "index.html", // ordinary HTML web
			"index.jsp", "index.asp", "index.php3" }; // dynamic pages
		for (String indexFile: indexFiles) {
			File test = new File(dir, indexFile);
			if (test.exists()) return indexFile;
		}
		return null;
	}
	
	/**
	 * Get the name of a thumbnail used for the image <code>file</code>.
	 * 
	 * @param file the image file to get thumb name for
	 * @return the name of the thumbnail
	 */
	public String getTargetThumbName(File file) {
		return getTargetThumbName(file, outputFormat.getExtension());
	}

	public String getTargetThumbName(File file, String defExt) {
		// The prefix is joined before webSafe runs, so it is made web-safe together with the name.
		String targetName = thumbnailPrefix + doGetTargetName(file, true, defExt);
		targetName = IO.webSafe(targetName);
		return targetName;
	}

	/**
	 * Get the name of a closeup file for the image <code>file</code>.
	 * 
	 * @param file the image file to get closeup name for
	 * @return the name of the closeup
	 */
	public String getTargetName(File file) {
		String targetName = closeupPrefix + doGetTargetName(file, false);
		targetName = IO.webSafe(targetName);
		return targetName;
	}

}
