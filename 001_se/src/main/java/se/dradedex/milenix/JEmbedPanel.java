/*
 * Gives HTML code for embedding the album at a chosen width and height, with a button that copies
 * it to the clipboard. The spinners start from the engine's album size when that is set. Each
 * spinner change writes the size back to the engine and makes the code again in a SwingWorker.
 * Only the newest worker's result is shown.
 */
package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;

/**
 * Gives the HTML code that embeds the published album in another web page, made by the skin's
 * embed template (or the system one) for the chosen size. The album must have been published.
 */
public class JEmbedPanel extends ControlPanel {

    private final MileNixContext context;
    /**
     * Range is 100 to 4000 in steps of 10, with 800 as the default.
     */
    private final JSpinner albumWidth = new JSpinner(new SpinnerNumberModel(800, 100, 4000, 10));
    private final JSpinner albumHeight = new JSpinner(new SpinnerNumberModel(600, 100, 4000, 10));
    private final JSmartTextArea code = new JSmartTextArea(8, 50);
    private final JButton copyButton = new JButton(Msg.get("ui.copyToClipboard"));
    /**
     * The newest worker. done compares itself with this field to drop stale results.
     */
    private SwingWorker<String, Void> worker;

    public JEmbedPanel(MileNixContext context) {
        this.context = context;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        AlbumBean engine = context.getEngine();
        // A size of 0 or less counts as unset, so the spinner keeps its default.
        if (engine.getAlbumWidth() > 0) {
            albumWidth.setValue(engine.getAlbumWidth());
        }
        if (engine.getAlbumHeight() > 0) {
            albumHeight.setValue(engine.getAlbumHeight());
        }
        code.setEditable(false);
        code.setLineWrap(true);
        add(new JLabel(Msg.get("ui.width")));
        add(albumWidth);
        add(new JLabel(Msg.get("ui.height")));
        add(albumHeight);
        add("br hfill vfill", new JScrollPane(code));
        add("br right", copyButton);
        copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(code.getText()), null));
        // The listeners are added after the initial setValue calls, so the constructor makes the
        // code only once, at the explicit update below.
        albumWidth.addChangeListener(e -> update());
        albumHeight.addChangeListener(e -> update());
        update();
    }

    /**
     * Makes the embed code for the current size in the background.
     */
    private void update() {
        AlbumBean engine = context.getEngine();
        // The size is written to the engine before the background call, because makeEmbedCode
        // reads it from there.
        engine.setAlbumWidth((Integer) albumWidth.getValue());
        engine.setAlbumHeight((Integer) albumHeight.getValue());
        // Copying stays off until code for the current size has arrived, and it stays off after an
        // error.
        copyButton.setEnabled(false);
        worker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return engine.makeEmbedCode();
            }

            @Override
            protected void done() {
                // With quick changes from 800 to 810 to 820, the worker for 810 may finish after
                // the one for 820 has started. It sees that it is no longer the newest and shows
                // nothing.
                if (this != worker) {
                    return;
                }
                try {
                    code.setText(get());
                    copyButton.setEnabled(true);
                } catch (InterruptedException | ExecutionException ex) {
                    // An ExecutionException wraps what makeEmbedCode threw, so the cause's message
                    // is shown.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    code.setText(Msg.get("ui.embedCodeError", cause.getMessage()));
                }
                // Moves the caret to the start so the box shows the top of the code.
                code.setCaretPosition(0);
            }
        };
        worker.execute();
    }
}
