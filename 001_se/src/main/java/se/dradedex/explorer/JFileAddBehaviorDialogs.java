package se.dradedex.explorer;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

import se.dradedex.milenix.Msg;

/**
 * Asks how files are to be added to the album when the preferences say to ask.
 */
public class JFileAddBehaviorDialogs {

    private JFileAddBehaviorDialogs() {
    }

    /**
     * Asks whether to copy the files into the album or to link to them where they are.
     *
     * @return DnDConstants.ACTION_COPY or ACTION_LINK, or -1 if the user cancelled
     */
    public static int showDialog(Component parent, List<File> files) {
        String what = files.size() == 1 ? files.get(0).getName() : Msg.get("edit.NItems", files.size());
        Object[] options = { Msg.get("ui.copy"), Msg.get("ui.link"), Msg.get("ui.cancel") };
        int answer = JOptionPane.showOptionDialog(parent, Msg.get("ui.fileAddBehaviorQuestion", what),
                Msg.get("add"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                options, options[0]);
        switch (answer) {
            case 0:
                return DnDConstants.ACTION_COPY;
            case 1:
                return DnDConstants.ACTION_LINK;
            default:
                return -1;
        }
    }
}
