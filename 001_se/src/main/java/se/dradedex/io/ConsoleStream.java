package se.dradedex.io;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNixUtilities;

/**
 * An OutputStream that writes contents to any
 * JTextComponent. If the component is a JTextArea, it
 * will be appended to, otherwise the text is inserted at the end of its document.
 * All writes are on the Event Dispatch Thread.
 *
 */
public class ConsoleStream extends OutputStream {

    private final JTextComponent console;
    private boolean debug = false;
    
    public ConsoleStream(JTextComponent console) {
        this.console = console;
    }

    /**
     * Single bytes are dropped. Only array writes reach the console.
     */
    @Override
    public void write(int b) {
    }
    
    @Override
    public void write(byte[] b, final int off, final int len) throws IOException{
        // Each call is decoded on its own with the default charset. A multi-byte character split
        // across two calls will not decode as one character.
        final String aString = new String(b, off, len);
        final Document doc = console.getDocument();
        if(doc!=null) {
            // append the data on the event dispatching thread            
            MileNixUtilities.runOnAWT(() -> {
                try {
                    if(console instanceof JTextArea) {
                        ((JTextArea)console).append(aString);
                    } else {
                        doc.insertString(doc.getLength(), aString, null);
                    }
                } catch (BadLocationException ble) {
                    /* ignore it */
                }
            });            
        }
        // Scrolls so the end of the text is visible. A position outside the document is ignored.
        SwingUtilities.invokeLater(() -> {
            if (doc == null) {
                return;
            }
            try {
                Rectangle2D r = console.modelToView2D(doc.getEndPosition().getOffset());
                if (r == null) {
                    return;
                }
                console.scrollRectToVisible(r.getBounds());                
            } catch (BadLocationException ble) {
                /* ignore it */
            }
        });
    }
    
    @Override
    public void flush() {
    }
    
    @Override
    public void close(){
        int x = 10;
    }

}
