/*
 * Edits one file per window, with one window per file kept in a static map. The constructor reads
 * the bytes, keeps UTF-8 if they decode as it and otherwise ISO-8859-1, and picks the highlighting
 * from the file extension. It then links text changes to the modified flag and the title's star,
 * binds Ctrl/Cmd-S to save, and sends window closing to close(). close() may save or cancel, and
 * it takes the window out of the map.
 */
package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * A window to edit a text document, such as a web page of the album, with its syntax
 * highlighted. Ctrl/Cmd-S saves it; closing with changes unsaved asks whether to save them. A
 * document already open is brought to front instead of being opened twice.
 */
public class TextEditor extends JFrame {

    /**
     * The window of each file being edited. An entry is added when an editor is built and removed
     * only in close(), just before the window is disposed.
     */
    private static final Map<File, TextEditor> open = new HashMap<>();

    private final File file;
    private final Charset charset;
    private final JSmartSyntaxTextArea text = new JSmartSyntaxTextArea();
    private boolean modified;

    /**
     * Opens the document in an editor window; a failure to read it is shown to the user.
     */
    public static void openDocument(File file) {
        // Keys compare as java.io.File does, by path, so two different paths to one file give two
        // windows.
        TextEditor editor = open.get(file);
        try {
            if (editor == null) {
                // If reading fails here, nothing is put in the map and the error dialog is shown
                // instead.
                editor = new TextEditor(file);
                open.put(file, editor);
            }
            editor.setVisible(true);
            editor.toFront();
        } catch (IOException ex) {
            Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
        }
    }

    private TextEditor(File file) throws IOException {
        super(file.getName());
        this.file = file;
        byte[] bytes = Files.readAllBytes(file.toPath());
        Charset cs = StandardCharsets.UTF_8;
        try {
            // A decoder from newDecoder reports malformed bytes by throwing; ISO-8859-1 maps every
            // byte, so the fallback always decodes. save() writes with the same charset.
            cs.newDecoder().decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException ex) {
            // Not UTF-8: an older page in a one byte encoding
            cs = StandardCharsets.ISO_8859_1;
        }
        charset = cs;
        String name = file.getName().toLowerCase();
        // With no dot, lastIndexOf gives -1 and the whole name is taken, e.g. "makefile", which
        // falls to no highlighting.
        String ext = name.substring(name.lastIndexOf('.') + 1);
        text.setSyntaxEditingStyle(switch (ext) {
            case "htm", "html", "htt", "inc", "php" -> SyntaxConstants.SYNTAX_STYLE_HTML;
            case "css" -> SyntaxConstants.SYNTAX_STYLE_CSS;
            case "js" -> SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT;
            case "xml", "svg" -> SyntaxConstants.SYNTAX_STYLE_XML;
            default -> SyntaxConstants.SYNTAX_STYLE_NONE;
        });
        text.setText(new String(bytes, charset));
        text.setCaretPosition(0);
        // The text is set before the change monitor is attached below, so loading does not mark
        // the document modified or leave an undo step back to empty.
        text.discardAllEdits();
        StateMonitor.monitoring(text).whenChanged(c -> setModified(true));
        getContentPane().add(new RTextScrollPane(text, true));
        getRootPane().registerKeyboardAction(new LambdaAction<>(this::save),
                KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // close() decides, so a cancelled or failed save leaves the window open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setSize(900, 700);
        setLocationRelativeTo(MileNixContext.getInstance().getFrame());
    }

    private void setModified(boolean modified) {
        this.modified = modified;
        setTitle((modified ? "*" : "") + file.getName());
    }

    private boolean save() {
        try {
            Files.write(file.toPath(), text.getText().getBytes(charset));
            setModified(false);
            return true;
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
            return false;
        }
    }

    private void close() {
        if (modified) {
            int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.saveChangesToFileQuestion", file.getName()), file.getName(),
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // && binds tighter than ||, so the last case is Yes with a failed save; No closes
            // without saving.
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION
                    || answer == JOptionPane.YES_OPTION && !save()) {
                return;
            }
        }
        open.remove(file);
        dispose();
    }
}
