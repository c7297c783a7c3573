/*
 * Resolves translated interface text and keyboard shortcuts from resource bundles and pushes them
 * onto Swing Actions and components by reflection over annotated fields. Static state holds a
 * texts bundle and a shortcuts bundle, both loaded by reloadBundle, plus a per-package cache of
 * texts bundles for class-relative lookups. Objects handed to maintainTranslated are remembered in
 * toTranslate, get their texts and icons applied at once, and have their texts reapplied by each
 * call to setTexts(). Per field, setTexts turns @Text, @ToolTipText, @Title and @TabTitle into
 * bundle keys through makeKey and writes the looked-up strings. setIcons does the same for @Icon,
 * reading SVG icons through Icons and other icons from class resources.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import se.dradedex.util.AliasAction;
import se.dradedex.util.IO;
import se.dradedex.util.Multilingual;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.ActionCommand;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

/**
 * <p>This class is designed to be the one and only way to access the
 * texts/texts.xx.properties resource bundle, which contains
 * translations or English texts and interface labels. It also
 * exploits the Java reflection mechanism to set language-dependent
 * texts on buttons and menu items. This is achieved by letting
 * Actions have field annotations such as
 * {@link se.dradedex.util.annotations.Text} and
 * {@link se.dradedex.util.annotations.ToolTipText}, and then
 * subsequently calling the
 * {@link #setTexts(Object obj)} method on
 * the Object on which the annotations are defined. This is typically
 * the JFrame, JDialog or JPanel on which the Action fields are
 * defined, but can obviously also be the Action instances
 * themselves.</p>
 */
public class Msg {

	/**
	 * Base names of the texts bundle and of the shortcuts bundle, resolved against the program or
	 * config directory in reloadBundle.
	 */
	static final String TEXTS_BUNDLE_NAME = "texts/texts";
	static final String SHORTCUTS_BUNDLE_NAME = "system/shortcuts/shortcuts";

    private static SmartResourceBundle textsBundle;
	private static SmartResourceBundle shortcutsBundle;

    /**
     * Texts bundles keyed by the package of the class passed to getString(Class, String), so each
     * package loads its bundle once; reloadBundle empties it.
     */
    private static final Map<Package, SmartResourceBundle> cache = new HashMap<Package, SmartResourceBundle>();

    static {
		// Static initializers run in textual order, so this block must stay above charsetNames,
		// whose initializer already calls Msg.get and needs textsBundle loaded.
		reloadBundle();
    }

    /**
     * The ninth entry is a translated text rather than a charset name, looked up when the class
     * initializes.
     */
    private static final String[] charsetNames = new String[] {
		"ISO-8859-1",
		"MacRoman",
		"US-ASCII",
		"UTF-16",
		"UTF-16BE",
		"UTF-16LE",
		"UTF-8",
		"windows-1252",
		Msg.get("ui.internationalJavaInfo"),
		"Big5",
		"Big5-HKSCS",
		"EUC-CN",
		"EUC-JP",
		"euc-jp-linux",
		"EUC-KR",
		"EUC-TW",
		"GB18030",
		"GBK",
		"ISCII91",
		"ISO-2022-CN-CNS",
		"ISO-2022-CN-GB",
		"ISO-2022-KR",
		"ISO-8859-2",
		"ISO-8859-3",
		"ISO-8859-4",
		"ISO-8859-5",
		"ISO-8859-6",
		"ISO-8859-7",
		"ISO-8859-8",
		"ISO-8859-9",
		"ISO-8859-13",
		"ISO-8859-15",
		"JIS0201",
		"JIS0208",
		"JIS0212",
		"Johab",
		"KOI8-R",
		"Shift_JIS",
		"TIS-620",
		"windows-1250",
		"windows-1251",
		"windows-1253",
		"windows-1254",
		"windows-1255",
		"windows-1256",
		"windows-1257",
		"windows-1258",
		"windows-936",
		"windows-949",
		"windows-950"
    };

    /**
     * Objects whose annotated fields are refreshed by {@link #setTexts()}.
     */
    protected static Set toTranslate = new HashSet();

    /**
     * Prefixes plain file names with the standard icon directory; paths
     * starting with "/" are returned unchanged.
     */
    private static String getIconPath(String path) {
		if (path.charAt(0) != '/')
			path = "/icons/standard/" + path;

		return path;
    }

    /**
     * When true, get(String) rethrows MissingResourceException for an unknown key instead of
     * returning a marked placeholder.
     */
    protected static boolean debugMode = false;

	/**
	 * Lazily filled by getMenuModifierString and then reused.
	 */
	private static String menuModifierString = null;

	/**
	 * Field-name suffixes stripped by baseNameOf, tried in this order.
	 */
	private static String[] extensions = new String[] {"Action", "Label"};

    /**
     * With prefix null and postfix "ui.save" this gives " [ui.save]"; used to append a text key to
     * a tooltip.
     */
    private static String concatenate(final String prefix, final String postfix) {
		return (prefix != null ? prefix : "") + " [" + postfix + "]";
    }

    private Msg() {
    }

	public static SmartResourceBundle getResourceBundle() {
		return textsBundle;
	}

	/**
	 * The cache is cleared first so per-package bundles load again after a language change. If
	 * loading either bundle throws MissingResourceException, shortcuts come from the program
	 * directory instead of the config directory. If the texts bundle itself was the failing one,
	 * textsBundle keeps whatever value it held before.
	 */
	public static void reloadBundle() {
		try {
			cache.clear();
			textsBundle = SmartResourceBundle.getBundle(Config.getConfig().progDir, TEXTS_BUNDLE_NAME);
			shortcutsBundle = SmartResourceBundle.getBundle(
				MiniConfig.getMiniConfig().configDir, SHORTCUTS_BUNDLE_NAME);
		}
		catch (MissingResourceException ex) {
			shortcutsBundle = SmartResourceBundle.getBundle(Config.getConfig().progDir, SHORTCUTS_BUNDLE_NAME);
		}
	}

    static String[] getCharsetNames() {
		return charsetNames;
    }

	@Deprecated
    public static String getString(String key) {
		return get(key);
    }

	public static boolean isTranslated(String key) {
		return textsBundle.isTranslated(key);
	}

    /**
     * A key missing from the bundle comes back as "!ui.foo!" for key "ui.foo", so untranslated
     * labels stand out on screen, unless debugMode is set.
     */
    public static String get(String key) {
		try {
	    	return textsBundle.getString(key);
		}
		catch (MissingResourceException e) {
	    	if (debugMode)
				throw e;
	    	else 
				return "!" + key + "!";
		}
    }

	private static final String getMenuModifierString() {
		// The menu shortcut mask is converted once, e.g. a ctrl mask gives "ctrl " and a meta mask
		// gives "meta ".
		if (menuModifierString == null) {
			menuModifierString = 
				getModifiersText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		}
		return menuModifierString;
	}

	private static String parseShortcutString(String shortcut) {
		// Shortcut strings write "cmd " for the platform menu key, so "cmd S" becomes "ctrl S" or
		// "meta S", a form KeyStroke.getKeyStroke can parse.
		return shortcut != null ? shortcut.replaceAll("cmd ", getMenuModifierString()) : null;
	}

	public static String getShortcut(String key) {
		try {
	    	// Returns null when the shortcuts bundle has no entry for the key; setTexts then falls
	    	// back to the @Shortcut value.
	    	String shortcut = shortcutsBundle.getString(key);
	    	return parseShortcutString(shortcut);
		}
		catch (MissingResourceException e) {
			return null;
		}
	}

    public static boolean isPresent(String key) {
	try {
	    textsBundle.getString(key);
	    return true;
	}
	catch (MissingResourceException e) {
	    return false;
	}
    }
	
    /**
     * Falls back to Locale.US when the bundle reports no locale.
     */
    public static Locale getLocale() {
	Locale locale = textsBundle.getLocale();
	return (locale != null) ?  locale : Locale.US;
    }

    private static String normalize(String s) {
		// First collapses doubled quotes, then doubles every quote, so all apostrophes reach
		// MessageFormat as literal text: "don't" and "don''t" both become "don''t" and format as
		// "don't". Quoting therefore cannot be used to escape braces in these texts.
		return s.replace("''", "'").replace("'", "''");
    }

    public static String get(String key, Object... params) {
		return MessageFormat.format(normalize(get(key)), params);
    }

    public static String get(Class caller, String key, Object... params) {
		return MessageFormat.format(normalize(getString(caller, key)), params);
    }

	public static String get(Class caller, String key) {
		return getString(caller, key);
	}

    public static String getString(final Object caller, String key, Object... params) {
		return MessageFormat.format(normalize(getString(caller, key)), params);
    }

    public static String getString(final Object caller, final String key) {
	return getString(caller.getClass(), key);
    }

	/**
	 * Uses the bundle found relative to the caller's class, cached per package with a second check
	 * under the class lock so one package loads its bundle only once. Here a missing key always
	 * yields "!key!", whatever debugMode says.
	 */
	private static String getString(Class<?> caller, String key) {
		Package callerPackage = caller.getPackage();
		if (!cache.containsKey(callerPackage)) {
	    	synchronized(Msg.class) {
				if (!cache.containsKey(callerPackage)) {
					SmartResourceBundle bundle = SmartResourceBundle.getBundle(caller, TEXTS_BUNDLE_NAME);
					MileNix.logger.fine("Loaded bundle " + bundle);
					cache.put(callerPackage, bundle);
				}
			}
		}
		SmartResourceBundle bundle = cache.get(callerPackage);
		try {
	    	return bundle.getString(key);
		}
		catch (MissingResourceException e) {
	    	return "!" + key + "!";
		}
	}

    /**
     * Strong references stay in toTranslate until releaseFromTranslation is called.
     */
    public static void maintainTranslated(Object o) {
		toTranslate.add(o);
		setTexts(o);
		setIcons(o);
    }

    public static void releaseFromTranslation(Object o) {
		toTranslate.remove(o);
    }

    /**
     * Reapplies texts only; icons are set once, by maintainTranslated.
     */
    public static void setTexts() {
		for (Object o : toTranslate) {
	    	setTexts(o);
		}
    }

	static void printShortcuts() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Object o : toTranslate) {
			for (Field f : getAllDeclaredFields(o.getClass())) {
				if (Action.class.isAssignableFrom(f.getType())) {
					Text textAnno = f.getAnnotation(Text.class);
					if (textAnno != null) {
						try {
							f.setAccessible(true);
							String key = makeKey(textAnno.value(), f);
							Action a = (Action)f.get(o);
							if (!(a instanceof AliasAction)) {
								KeyStroke ks = (KeyStroke)a.getValue(Action.ACCELERATOR_KEY);
								String stroke = ks != null ? ks.toString() : "";
								// KeyStroke.toString gives e.g. "meta pressed S", which these two
								// replacements turn into "cmd S", the form used in the shortcuts
								// bundle.
								stroke = stroke.replaceAll("meta", "cmd");
								stroke = stroke.replaceAll("pressed ", "");
								map.put(key, stroke);
							}
						}
						catch (IllegalArgumentException ex) {
							Logger.getLogger(Msg.class.getName()).log(Level.SEVERE, null, ex);
						} 
						catch (IllegalAccessException ex) {
							Logger.getLogger(Msg.class.getName()).log(Level.SEVERE, null, ex);
						}
					}
				}
			}
		}
		map.entrySet().forEach(e -> {
			if (!e.getValue().isEmpty())
				System.out.println(e.getKey() + "=" + e.getValue());
		});
	}

    /**
     * Walks every field of o and its non-JDK superclasses, applying each annotation present. Any
     * failure, including the errors thrown here for unsupported field types, is rethrown wrapped
     * in a new RuntimeException.
     */
    public static void setTexts(Object o) {
		boolean printTextKeys = MileNix.logger.isLoggable(Level.FINEST);
	
	try {
	    for (Field f : getAllDeclaredFields(o.getClass())) {
			String textKey = null;
			String toolTipText = null;
			Text textAnno = f.getAnnotation(Text.class);
			Shortcut sc = f.getAnnotation(Shortcut.class);
			ActionCommand ac = f.getAnnotation(ActionCommand.class);
			if (textAnno != null) {
				f.setAccessible(true);
				textKey = makeKey(textAnno.value(), f);
				String result = Msg.get(textKey) + textAnno.postfix();
				if (Action.class.isAssignableFrom(f.getType())) {
					// The action command comes from the text key through StringUtil.stripSuffix
					// with "ToolTip"; it is also the key looked up in the shortcuts bundle.
					String actionCommand = StringUtil.stripSuffix(textKey, "ToolTip");

					Action a = (Action)f.get(o);
					a.putValue(Action.NAME, result);
					a.putValue(Action.ACTION_COMMAND_KEY, actionCommand);

					// Shortcut precedence: an overriding @Shortcut wins, then the shortcuts bundle
					// entry, then a non-overriding @Shortcut as fallback.
					String shortcut = 
						(sc != null && sc.override()) ? parseShortcutString(sc.value()) :
						Msg.getShortcut(actionCommand);

					if (shortcut == null && sc != null)
						shortcut = parseShortcutString(sc.value());
	
					if (shortcut != null) {
						// KeyStroke.getKeyStroke returns null for a string it cannot parse, and
						// that null is stored as the accelerator.
						KeyStroke ks = KeyStroke.getKeyStroke(shortcut);
						a.putValue(Action.ACCELERATOR_KEY, ks);
					}
	    
					// Applied after the shortcut lookup, so @ActionCommand changes the command the
					// action reports but not which shortcut entry was used.
					if (ac != null && ac.value() != null)
						a.putValue(Action.ACTION_COMMAND_KEY, ac.value());

				}
				else if (JComponent.class.isAssignableFrom(f.getType())) {
					// setText is found on the runtime class because JComponent declares none; a
					// component without it fails with NoSuchMethodException.
					Method method = f.get(o).getClass().getMethod("setText", new Class[] {String.class});
					method.invoke(f.get(o), new Object[] {result});
				}
				else {
					throw new RuntimeException(
						"Annotated element " + f.getName() + " is not an Action or JComponent");
				}
			}

			ToolTipText toolTipAnno = f.getAnnotation(ToolTipText.class);
			if (toolTipAnno != null) {
				f.setAccessible(true);
				// With an empty annotation value the key gets a "ToolTip" ending: field
				// "saveAction" gives "ui.saveToolTip".
				String key = makeKey(toolTipAnno.value(), f, "ToolTip");
				toolTipText = Msg.get(key) + toolTipAnno.postfix();
				if (Action.class.isAssignableFrom(f.getType())) {
					Action a = (Action)f.get(o);
					a.putValue(Action.SHORT_DESCRIPTION, toolTipText);
				}
				else if (JComponent.class.isAssignableFrom(f.getType())) {
					JComponent comp = (JComponent)f.get(o);
					comp.setToolTipText(toolTipText);
				}
				else {
					throw new RuntimeException(
						"Annotated element " + f.getName() + " is not an Action or JComponent");
				}
			}

			// When FINEST logging is on, the tooltip of each @Text field is replaced by its
			// tooltip text followed by the text key in brackets, so translators can see which key
			// a label uses.
			if (printTextKeys && textKey != null) {
				f.setAccessible(true);
				if (Action.class.isAssignableFrom(f.getType())) {
					Action a = (Action)f.get(o);
					a.putValue(Action.SHORT_DESCRIPTION, concatenate(toolTipText, textKey));
				}
				else if (JComponent.class.isAssignableFrom(f.getType())) {
					JComponent comp = (JComponent)f.get(o);
					comp.setToolTipText(concatenate(toolTipText, textKey));
				}
			}

			Title titleAnno = f.getAnnotation(Title.class);
			if (titleAnno != null) {
				f.setAccessible(true);
				String key = makeKey(titleAnno.value(), f);
				String result = Msg.get(key);
				Method method = f.get(o).getClass().getMethod("setTitle", new Class[] {String.class});
				method.invoke(f.get(o), new Object[] {result});
			}

			TabTitle tabTitleAnno = f.getAnnotation(TabTitle.class);
			if (tabTitleAnno != null) {
				f.setAccessible(true);
				String key = makeKey(tabTitleAnno.value(), f);
				String result = Msg.get(key);
				Component comp = (Component)f.get(o);
				// A tab title can only be set once the component sits directly inside a
				// JTabbedPane; otherwise the annotation is silently ignored.
				if (comp.getParent() instanceof JTabbedPane) {
					JTabbedPane tabs = (JTabbedPane)comp.getParent();
					int index = tabs.indexOfComponent(comp);
					if (index != -1)
						tabs.setTitleAt(index, result);
				}
			}

			// Runs on any field whose declared type is Multilingual, annotated or not, so nested
			// objects can refresh themselves.
			if (Multilingual.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				Multilingual ml = (Multilingual)f.get(o);
				if (ml != null) {
					ml.languageUpdated();
				}
			}
		}
	}
	catch (IllegalAccessException ex) {
	    throw new RuntimeException(ex);
	}
	catch (NoSuchMethodException ex) {
	    throw new RuntimeException(ex);
	}
	catch (RuntimeException ex) {
	    throw new RuntimeException(ex);
	}
	catch (InvocationTargetException ex) {
	    throw new RuntimeException(ex);
	}
    }
	
	/**
	 * Walks the same field set as setTexts. A rollover or selected icon is applied only when the
	 * main icon was found.
	 */
	public static void setIcons(Object o) {
		try {
			for (Field f : getAllDeclaredFields(o.getClass())) {
				f.setAccessible(true);
				Icon icon = null;
				Icon rolloverIcon = null;
				Icon selectedIcon = null;
				se.dradedex.util.annotations.Icon anno = f.getAnnotation(se.dradedex.util.annotations.Icon.class);
				if (anno != null) {
					String value = anno.value();
					// SVG values carry the size before the first "x": "16x16/save.svg" gives size
					// 16, and the name comes from IO.baseName of the part after the last slash.
					// Variants are the same name with "-1" for rollover and "-selected" for
					// selected.
					if (value.endsWith(".svg")) {
						String base = IO.baseName(value.substring(value.lastIndexOf('/') + 1));
						String name = base;
						int size = Integer.parseInt(value.split("x")[0]);
						if (Icons.exists(name))
							icon = Icons.get(name, size);

						name = name + "-1";
						if (Icons.exists(name))
							rolloverIcon = Icons.get(name, size);

						name = base + "-selected";
						if (Icons.exists(name))
							selectedIcon = Icons.get(name, size);
					}
					else {
						// Other values are class resources: "save.png" resolves to
						// "/icons/standard/save.png", and the rollover variant is sought as
						// "/icons/standard/save-1.png".
						URL iconURL = o.getClass().getResource(getIconPath(anno.value()));
						if (iconURL != null) {
							icon = new ImageIcon(iconURL);
							rolloverIcon = null;
							URL rolloverURL = o.getClass().getResource(getRolloverVersion(getIconPath(anno.value())));
							if (rolloverURL != null)
								rolloverIcon = new ImageIcon(rolloverURL);
						}
					}
				}

				if (icon != null) {
					if (Action.class.isAssignableFrom(f.getType())) {
						Action a = (Action)f.get(o);
						a.putValue(Action.SMALL_ICON, icon);
						if (rolloverIcon != null)
							a.putValue("rolloverIcon", rolloverIcon);
						if (selectedIcon != null)
							a.putValue("selectedIcon", selectedIcon);
					}
					else if (JComponent.class.isAssignableFrom(f.getType())) {
						Method method = f.get(o).getClass().getMethod("setIcon", new Class[] {Icon.class});
						method.invoke(f.get(o), new Object[] {icon});
						// Only AbstractButton instances get the rollover icon.
						if (rolloverIcon != null && f.get(o) instanceof AbstractButton) {
							method = f.get(o).getClass().getMethod("setRolloverIcon", new Class[] {Icon.class});
							if (method != null)
								method.invoke(f.get(o), new Object[] {rolloverIcon});
						}
						if (selectedIcon != null) {
							method = f.get(o).getClass().getMethod("setSelectedIcon", new Class[] {Icon.class});
							if (method != null)
								method.invoke(f.get(o), new Object[] {selectedIcon});
						}
					}
					else {
						throw new RuntimeException(
							"Annotated element " + f.getName() + " is not an Action or JComponent");
					}
				}
			}
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        catch (RuntimeException ex) {
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static String makeKey(String raw, Field f) {
		return makeKey(raw, f, "");
    }

    /**
     * An empty annotation value yields "ui." plus the field's base name plus defaultExtension;
     * otherwise each "~" is replaced by the base name, so field "openAction" with "menu.~" gives
     * "menu.open".
     */
    private static String makeKey(String raw, Field f, String defaultExtension) {
		if (raw.length() == 0)
	    	return "ui." + baseNameOf(f) + defaultExtension;
		else {
			String s = raw.replaceAll("~", baseNameOf(f));
			return s;
		}
    }

    /**
     * Only the first matching suffix is removed: "fileLabel" gives "file", and a name without
     * either suffix is returned as is.
     */
    private static String baseNameOf(Field f) {
		String s = f.getName();
		for (String ext : extensions) {
	    	if (s.endsWith(ext))
				return s.substring(0, s.length() - ext.length());
		}
		return s;
    }

    private static String getRolloverVersion(String s) {
		String base = IO.baseName(s);
		String ext = IO.extensionOf(s);

		return base + "-1." + ext; // Rollover icon is named base-1.ext
    }

    private static String getSelectedVersion(String s) {
		String base = IO.baseName(s);
		String ext = IO.extensionOf(s);

		return base + "-selected." + ext; // Selected icon is named base-selected.ext
    }

    /**
     * A class extending Object directly yields just its own declared fields. Otherwise the walk
     * climbs superclasses until Object or a class in a java. or javax. package, so Swing's own
     * fields are never scanned. When a field name repeats, the subclass's field is kept. The
     * result comes from a HashMap, so its order is unspecified.
     */
    private static final Field[] getAllDeclaredFields(Class clazz) {
	Class parent = clazz.getSuperclass();
	if (parent == null || Object.class.equals(parent)) {
	    return clazz.getDeclaredFields();
	}
	else {
	    Map fields = new HashMap();
	    while (clazz != null && !Object.class.equals(clazz)) {
		String pkg = clazz.getPackage().getName();
		if (pkg.startsWith("java.") || pkg.startsWith("javax."))
		    break;
		Field[] f = clazz.getDeclaredFields();
		for (int j = 0; j < f.length; j++) {
		    if (!fields.containsKey(f[j].getName()))
			fields.put(f[j].getName(), f[j]);
		}
		clazz = clazz.getSuperclass();
	    }
	    return (Field[])fields.values().toArray(new Field[0]);
	}
    }

    private static String getModifiersText(int modifiers) {
	// Builds space-terminated words in a fixed order matching KeyStroke.getKeyStroke syntax, e.g.
	// a shift and ctrl mask gives "shift ctrl ".
	StringBuilder buf = new StringBuilder();
	if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0)
	    buf.append("shift ");
	if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0)
	    buf.append("ctrl ");
	if ((modifiers & InputEvent.META_DOWN_MASK) != 0)
	    buf.append("meta ");
	if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0)
	    buf.append("alt ");
	if ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) != 0)
	    buf.append("altGraph ");
	if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0)
	    buf.append("button1 ");
	if ((modifiers & InputEvent.BUTTON2_DOWN_MASK) != 0)
	    buf.append("button2 ");
	if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0)
	    buf.append("button3 ");
	return buf.toString();
    }
}
