package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The Swing {@link FileChooser}, used where no native chooser is: a {@link JFileChooser}, which has
 * all the members of the interface. It starts in the pictures directory when one is known.
 */
public class JSwingFileChooser extends JFileChooser implements FileChooser {

    public JSwingFileChooser() {
        super(ChooserFactory.getMyPicturesDirectory().orElse(null));
    }
}
