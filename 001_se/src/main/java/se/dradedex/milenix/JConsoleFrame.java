/*
 * Provides an interactive scripting window. Code typed in the top syntax editor is evaluated, and
 * anything written to the PrintStream from getPrintStream lands in the bottom output area.
 * Choosing a language in the combo makes setScriptEngine fetch an engine from a ScriptEnginePool
 * whose class loader also searches the plugins directory. Before each evaluation, initVars
 * rebuilds the bindings from the main frame's objects. The code then runs directly on the AWT
 * thread, or on the JavaFX thread while AWT waits in a secondary loop. The edit menu follows
 * whichever text area has focus. The chosen language and output mode persist in user Preferences.
 * scriptEngine stays null until a language selection fires the combo listener, for example through
 * setDefaultScriptEngine.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import net.milenix.component.JRememberedFrame;
import net.milenix.component.RememberedName;
import net.milenix.script.GroovierScriptEngine;

import org.fife.ui.autocomplete.AbstractCompletionProvider;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.VariableCompletion;
import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.component.FindAndReplace;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.RiverLayout;
import se.dradedex.io.ConsoleStream;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.MenuAction;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Text;

@RememberedName(value = "Console window")
public class JConsoleFrame extends JRememberedFrame {
    /**
     * Both SCRIPT_LANGUAGE and OUTPUT_MODE are keys stored under this package's user preference
     * node.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(JConsoleFrame.class);
    private static final String SCRIPT_LANGUAGE = "scriptLanguage";
    private static final String OUTPUT_MODE = "outputMode";

    /**
     * One loader serves every instance. It adds the configured plugins directory in front of
     * nothing but delegates to this class's loader first, and a malformed directory URL makes
     * class initialization fail with a RuntimeException.
     */
    private static ClassLoader loader;

    static {
        try {
            loader = new URLClassLoader(new URL[] { Config.getConfig().pluginsDir.toURI().toURL() }, JConsoleFrame.class.getClassLoader());
        } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Selects which thread processExpression evaluates the script on.
     */
    enum Threads {
        AWT,
        JAVAFX
    }; 
    /**
     * Created in init with the shared loader; setScriptEngine gets its ScriptEngineManager from
     * here.
     */
    private ScriptEnginePool pool;
    JPanel buttonPanel = new JPanel(new RiverLayout(4, 2));
    @Text("ui.scriptingLanguage")
    JLabel languageLabel = new JLabel();
    JComboBox< ScriptLanguage > languages = new JComboBox<>(ScriptLanguage.values());
    @Text("ui.thread")
    JLabel threadLabel = new JLabel();
    JComboBox< Threads > thread = new JComboBox<>(Threads.values());
    JSmartSyntaxTextArea console = new JSmartSyntaxTextArea();
    RTextScrollPane topScrollPane = new RTextScrollPane(console, true);
    /**
     * Offers every engine-scope binding whose name starts with the typed prefix, labelled with the
     * value's runtime class name, or an empty type for null. For example, typing "cur" offers
     * currentFolder. If the engine has no bindings yet, initVars is run and the bindings are read
     * again. The inherited completions list is replaced on every call.
     */
    AbstractCompletionProvider provider = new DefaultCompletionProvider() {
        protected List<Completion> getCompletionsImpl(JTextComponent comp) {
            completions = new ArrayList< Completion >();
            String alreadyEntered = getAlreadyEnteredText(comp);
            Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
            if (bindings.isEmpty()) {
                initVars();
                bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
            }
            for (Map.Entry< String, Object > e : bindings.entrySet()) {
                String name = e.getKey();
                if (name.startsWith(alreadyEntered)) {
                    String type = e.getValue() != null ? e.getValue().getClass().getName() : "";
                    completions.add(new VariableCompletion(this, name, type));
                }
            }
            return completions;
        }
    };
    AutoCompletion completion = new AutoCompletion(provider);
    JSplitPane jSplitPane = new JSplitPane();
    JLabel statusBar = new JLabel();
    JScrollPane bottomScrollPane = new JScrollPane();
    JSmartSyntaxTextArea output = new JSmartSyntaxTextArea();
    /**
     * Autoflush is on, so each println reaches the output area at once through ConsoleStream.
     */
    PrintStream stream = new PrintStream(new ConsoleStream(output), true);
    MileNixFrame ui;
    ScriptEngine scriptEngine;
    /**
     * Each text area has its own find and replace helper; handleFocusedComponent picks which one
     * the menu uses.
     */
    private FindAndReplace consoleFindAndReplace = new FindAndReplace(this, console);
    private FindAndReplace outputFindAndReplace = new FindAndReplace(this, output);
    private JMenuBar menuBar = new JMenuBar();
    @Text("ui.edit")
    private JMenu editMenu = new JMenu();
    private JMenuItem cutMenuItem = new JMenuItem();
    private JMenuItem copyMenuItem = new JMenuItem();
    private JMenuItem pasteMenuItem = new JMenuItem();
    private JMenuItem findMenuItem = new JMenuItem();
    private JMenuItem findNextMenuItem = new JMenuItem();
    private JMenuItem replaceMenuItem = new JMenuItem();
    @Text("ui.view")
    private JMenu viewMenu = new JMenu();
    @Text("ui.outputMode")
    private JMenu outputModeMenu = new JMenu();

    public JConsoleFrame(MileNixFrame ui) {
		this.ui = ui;
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rewires the shared edit menu items to the actions of the area that just gained focus, so
	 * cut, copy, paste, find and replace act on it. Any area other than console is treated as
	 * output.
	 */
	private void handleFocusedComponent(JTextArea ta) {
		FindAndReplace fr = ta == console ? consoleFindAndReplace
				: outputFindAndReplace;
		cutMenuItem.setAction(new MenuAction(ta.getActionMap().get(
				DefaultEditorKit.cutAction)));
		copyMenuItem.setAction(new MenuAction(ta.getActionMap().get(
				DefaultEditorKit.copyAction)));
		pasteMenuItem.setAction(new MenuAction(ta.getActionMap().get(
				DefaultEditorKit.pasteAction)));
		findMenuItem.setAction(fr.findAction);
		findNextMenuItem.setAction(fr.findNextAction);
		replaceMenuItem.setAction(fr.replaceAction);

	}

	/**
	 * Only hides the window, so its state and engine survive for the next time it is shown; bound
	 * to F7 in init.
	 */
	Action closeConsoleWindowAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};
	@Text("ui.evaluate")
	Action evalExpression = new TextAction("Eval") {
		public void actionPerformed(ActionEvent e) {
			try {
				JTextComponent focused = getFocusedComponent();
				if (focused == null)
					focused = console;
				String expr;
				// if we've making a selection in the output area we just want
				// to evaluate that
				if (focused == output && output.getSelectedText() != null)
					expr = output.getSelectedText();
				else
					expr = console.getSelectedText();
				if (expr == null)
					expr = console.getText();
                ui.ui2Engine();
                Stopwatch sw = new Stopwatch().start();
                Object result = processExpression(expr);
                System.out.println(sw  + " ==> " + result);
                focused.requestFocusInWindow();
            } catch (ScriptException ex) {
                Debug.showStackTraceDialog(console, ex);
            } catch (OperationAbortedException ex) {
                ui.statusBar.setText(Msg.get("ui.operationAborted"));
            } catch (BeanBinderException ex) {
                Debug.showErrorDialog(JConsoleFrame.this, ex);
            }
        }
    };
    JButton evaluateButton = new JButton(evalExpression);
    @Text("ui.dumpThreads")
    Action dumpThreads = new AbstractAction(null, Icons.small("textdoc")) {
        public void actionPerformed(ActionEvent e) {
            MileNix.dumpThreads();
        }
    };
    JButton dumpThreadsButton = new JPlainButton(dumpThreads, false);

	/**
	 * Order matters here. The pool is built before the language listener can fire, and
	 * setOutputMode runs only after the radio items exist, because it finds the mode by scanning
	 * those items.
	 */
	void init() throws Exception {
		getRootPane().registerKeyboardAction(closeConsoleWindowAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
        pool = new ScriptEnginePool(loader);
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		Msg.maintainTranslated(this);
		ContextHelp.getInstance().add(buttonPanel, "SystemConsole");
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 4, 1, 4));
		buttonPanel.add(languageLabel);
		buttonPanel.add(languages);
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(threadLabel);
		buttonPanel.add(thread);
		buttonPanel.add("hfill", Box.createHorizontalGlue());
		buttonPanel.add(evaluateButton);
		buttonPanel.add(dumpThreadsButton);
		buttonPanel.add(ContextHelp.getInstance().getContext(this).getHelpButton());
		// Switching language replaces the engine and its intro text, stores the enum name for
		// setDefaultScriptEngine, and sets matching syntax highlighting in the input area.
		languages.addActionListener((event) -> {
            ScriptLanguage sl = (ScriptLanguage) languages.getSelectedItem();
            setScriptEngine(sl);
            prefs.put(SCRIPT_LANGUAGE, sl.name());
            console.setSyntaxEditingStyle(((ScriptLanguage) languages.getSelectedItem()).getMimeType());
        });
        console.setTabSize(3);
		// Make the find and replace windows update status bar
        // when they are found or not:
		consoleFindAndReplace.onStatus((s) -> ui.statusBar.setText(s));
		outputFindAndReplace.onStatus((s) -> ui.statusBar.setText(s));
		completion.install(console);
		// have ctrl spacebaar invoke completion
        console.getKeymap().addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), new LambdaAction<>(() -> completion.doCompletion()));
        jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane.setLeftComponent(topScrollPane);
		jSplitPane.setRightComponent(bottomScrollPane);
		output.setColumns(100);
		output.setRows(20);
		output.setFont(new Font("Monospaced", Font.PLAIN, Config.getConfig().getFontSize()));
		Container content = getContentPane();
		content.add(buttonPanel, BorderLayout.NORTH);
		content.add(jSplitPane, BorderLayout.CENTER);
		content.add(statusBar, BorderLayout.SOUTH);
		bottomScrollPane.getViewport().add(output, null);
		// The menu shortcut mask is Ctrl on most platforms and Command on macOS. Both shortcuts
		// sit on the split pane with WHEN_IN_FOCUSED_WINDOW, so they work whichever area has
		// focus.
		KeyStroke ctrlE = KeyStroke
				.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit()
                        .getMenuShortcutKeyMaskEx());
		jSplitPane.registerKeyboardAction(evalExpression, "evalExpression", ctrlE, JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
		jSplitPane.registerKeyboardAction(evalExpression, "evalExpression", ctrlEnter, JComponent.WHEN_IN_FOCUSED_WINDOW);
		jSplitPane.setDividerLocation(150);
		jSplitPane.setPreferredSize(new Dimension(740, 540));
		console.setText("// Code input area\n");
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		editMenu.add(cutMenuItem);
		editMenu.add(copyMenuItem);
		editMenu.add(pasteMenuItem);
		editMenu.addSeparator();
		editMenu.add(findMenuItem);
		editMenu.add(findNextMenuItem);
		editMenu.add(replaceMenuItem);
		viewMenu.add(outputModeMenu);
		ButtonGroup bg = new ButtonGroup();
		// Each item's text is the syntax style string itself; setOutputMode matches on it and
		// passes it straight to setSyntaxEditingStyle.
		for (String style : new String[] { "text/plain", "text/json", "text/html", "text/properties", "text/xml" }) {
			final JRadioButtonMenuItem modeItem = new JRadioButtonMenuItem(style);
			bg.add(modeItem);
			modeItem.addActionListener(event -> setOutputMode(modeItem.getText()));
			outputModeMenu.add(modeItem);
		}
		getRootPane().setJMenuBar(menuBar);
		// Wires the menu to console before any focus event has happened.
		handleFocusedComponent(console);
		console.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				handleFocusedComponent(console);
			}
		});
		output.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				handleFocusedComponent(output);
			}
		});
		output.setBracketMatchingEnabled(true);
		output.setCodeFoldingEnabled(false);
		// Keeps the line and column display in step with every caret move in the output area.
		output.addCaretListener(ce -> updateStatusBar());
		// Falls back to text/json when no mode has been stored.
		setOutputMode(prefs.get(OUTPUT_MODE, "text/json"));
		// Packs to the preferred size only when both current dimensions are under 200; otherwise
		// the existing size is kept.
		if (getWidth() < 200 && getHeight() < 200)
			pack();
		else
			validate();
	}

	/**
	 * Scans the radio items for one whose text equals mode, selects it, applies the style and
	 * stores it. An unknown mode matches nothing, so the display and stored preference are left
	 * unchanged. The cast assumes the menu holds only radio items.
	 */
	private void setOutputMode(String mode) {
		for (int i = 0; i < outputModeMenu.getItemCount(); i++) {
			JRadioButtonMenuItem item = (JRadioButtonMenuItem) outputModeMenu.getItem(i);
			if (mode.equals(item.getText())) {
				item.setSelected(true);
				output.setSyntaxEditingStyle(item.getText());
				updateStatusBar();
				prefs.put(OUTPUT_MODE, mode);
				break;
			}
		}
	}

	/**
	 * Caret line and offset are zero-based, hence +1. A caret at the start of the third line shows
	 * "Ln 3, Col 1".
	 */
	private void updateStatusBar() {
		int line = output.getCaretLineNumber() + 1;
		int col = output.getCaretOffsetFromLineStart() + 1;
		statusBar.setText(" Mode " + output.getSyntaxEditingStyle() + " | Ln " + line + ", Col " + col);
	}

	/**
	 * Selecting the stored language fires the combo listener, which creates the engine. A stored
	 * name that is not a ScriptLanguage constant makes valueOf throw, which is reported on stderr
	 * and falls back to GROOVY. GROOVY is also used when nothing is stored.
	 */
	void setDefaultScriptEngine() {
		try {
			languages.setSelectedItem(ScriptLanguage.valueOf(
					prefs.get(SCRIPT_LANGUAGE,
					ScriptLanguage.GROOVY.name())));

		} catch (IllegalArgumentException ex) {
			System.err.println("Can't find script language "
					+ prefs.get(SCRIPT_LANGUAGE, ""));
			languages.setSelectedItem(ScriptLanguage.valueOf(ScriptLanguage.GROOVY.name()));
		}
	}

	/**
	 * Runs a wildcard import statement in the current engine; only the BeanShell branch uses it.
	 */
	private void importPackage(String packageName) throws ScriptException {
		scriptEngine.eval("import " + packageName + ".*;");
	}

	/**
	 * The shortcut line shows the platform's modifier text, for example "Ctrl+E".
	 */
	private String getIntroText(ScriptEngineManager manager, ScriptLanguage language) {
		return "mileNix " + AlbumBean.getInternalVersion() + " system console running " + language + "\n" +
			   "This section captures debug prints sent to System.out and System.err\n" +
			   "The top section evaluates expressions.\n" +
			   "Press " + InputEvent.getModifiersExText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) + "+E to evaluate an expression. " +
			   "(Evaluates selected text if selection is active)\n" +
			   "You have access to the basic mileNix implicit objects such as engine and window\n";
	}

	/**
	 * Looks up the engine by the language's lookup name, then prepares it per language and
	 * replaces the output area with intro and sample text. BeanShell gets package imports first,
	 * so a failing import is logged and skips the output text. Groovy must come back as a
	 * GroovierScriptEngine for the cast, and its imports then carry over between evaluations. The
	 * ECMAScript branch is chosen by language name rather than enum constant.
	 */
	private void setScriptEngine(ScriptLanguage language) {
		try {
            ScriptEngineManager manager = pool.getScriptEngineManager();
			scriptEngine = manager.getEngineByName(language.getLookupName());
			if (language == ScriptLanguage.BEANSHELL) {
				importPackage("se.dradedex.milenix");
				importPackage("se.dradedex.util");
				importPackage("se.dradedex.component");
				importPackage("net.milenix");
				importPackage("net.milenix.util");
				importPackage("net.miginfocom.swing");
				output.setText(getIntroText(manager, language) +
							   "\n" +
							   "Sample expressions:\n" +
							   "4*(3+2); // Basic calculations\n" +
							   "engine.getSkin(); // Use of implicit object\n" +
								"for (AlbumObject ao : selectedObjects) System.out.println(ao); // Iterate over selected objects\n" +
								"window.messageBox(\"You can interact with any Java object\");\n" +
							   "Profiler.getInstance(); // Print profiling data for last album build\n");
			} else if (language == ScriptLanguage.GROOVY) {
				// Switch on the remember-imports feature of the Groovy engine
                ((GroovierScriptEngine) scriptEngine).setRememberImports(true);
				output.setText(getIntroText(manager, language) +
						"\n" +
						"Sample expressions:\n" +
						"4*(3+2); // Basic calculations\n" +
						"engine.getSkin(); // Use of implicit object\n" +
						 "for (AlbumObject ao : selectedObjects) println ao; // Iterate over selected objects\n" +
						 "window.messageBox(\"You can interact with any Java object\");\n" +
						"Profiler.instance // Print profiling data for last album build\n");
			} else if (language.getLanguageName().equals("ECMAScript")) {
				output.setText(getIntroText(manager, language) +
							   "\n" +
							   "Sample expressions:\n" +
							   "4*(3+2); // Basic calculations\n" +
							   "albumEngine.getSkin(); // Use of implicit object\n" +
							   "for each (ao in selectedObjects) print(ao); // Iterate over selected objects\n" +
							   "window.messageBox(\"You can interact with any Java object\");\n");
			} else {
				output.setText(getIntroText(manager, language));
			}
		} catch (ScriptException ex) {
			Logger.getLogger(JConsoleFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void setText(String text) {
		console.setText(text);
	}

	public String getText() {
		return console.getText();
	}

	/**
	 * Exposes the stream that writes into the output area, so callers can route printing into this
	 * window.
	 */
	public PrintStream getPrintStream() {
		return stream;
	}

	/**
	 * Builds fresh bindings on every evaluation. Application globals go in first, then the named
	 * explorer and engine objects, then the user variables, which override any same-named entry.
	 * selected is the first selected object, or null when nothing is selected. AlbumBean.setVars
	 * receives the finished bindings together with the engine.
	 */
	private void initVars() {
		Bindings vars = scriptEngine.createBindings();
		ui.engine.addGlobals(vars, false);
		vars.put("rootFolder", ui.albumExplorer.getRootFolder());
		vars.put("currentFolder", ui.albumExplorer.getCurrentFolder());
		AlbumObject sel[] = ui.albumExplorer.explorer.getSelectedAlbumObjects();
		vars.put("children", new Paginator(ui.engine, ui.albumExplorer.getCurrentFolder()));
		vars.put("selected", sel.length > 0 ? sel[0] : null);
		vars.put("albumEngine", ui.engine);
		vars.put("out", System.out);
		/**
		 * Override any defaults with user defined
		 */
		Map userVariables = ui.engine.getUserVariables();
		if (userVariables != null)
			vars.putAll(userVariables);
		AlbumBean.setVars(vars, scriptEngine);
	}

	/**
	 * Written by the JavaFX task and read by the waiting AWT code afterwards; both are reset
	 * before each JavaFX run.
	 */
	Object ret;
	Throwable error;
	/**
	 * In the AWT branch the script runs on the calling thread and the raw result object is
	 * returned. In the JavaFX branch only the result's toString is returned.
	 */
	private Object processExpression(String expr) throws ScriptException {
		initVars();
		// Evaluating with AWT thread
		if (thread.getSelectedItem() == Threads.AWT)
			return scriptEngine.eval(expr);

		// Evaluating with JavaFX thread.
		Toolkit tk = Toolkit.getDefaultToolkit();
		EventQueue eventQueue = tk.getSystemEventQueue();
		// A secondary loop blocks this method while still dispatching AWT events, so the window
		// keeps repainting during a long JavaFX evaluation.
		final SecondaryLoop loop = eventQueue.createSecondaryLoop();
		error = null;
		ret = null;
		// Every throwable is caught and loop.exit sits in finally, so loop.enter always returns
		// even when the script fails.
		Platform.runLater(() -> {
		    try {
		        // Do something on application thread
				ret = scriptEngine.eval(expr);
                if (ret != null)
					ret = ret.toString();
			} catch (Throwable ex) {
				// We'll just rethrow it later outside the Platform.runLater queue
				error = ex;
			} finally {
				// Wake the EventQueue back up
				loop.exit();
			}
		});
		// Everything after this line will play asleep until loop.exit is called .. then it will proceed
		// Evaluate is disabled meanwhile so events dispatched by the loop cannot start another run.
		boolean evalEnabled = evalExpression.isEnabled();
		// The previous enabled state is restored afterwards, not forced to true.
		evalExpression.setEnabled(false);
		try {
			loop.enter();
		} finally {
			evalExpression.setEnabled(evalEnabled);
		}

		// A ScriptException is rethrown for the evaluate action's dialog, and a RuntimeException
		// is rethrown unchanged. Anything else, such as an Error, is wrapped in a
		// RuntimeException.
		if (error != null) {
			if (error instanceof ScriptException)
				throw (ScriptException) error;
			if (error instanceof RuntimeException)
				throw (RuntimeException) error;
			throw new RuntimeException(error);
		}
		return ret;
	}

}
