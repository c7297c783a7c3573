/*
 * A modal dialog that renames a list of album objects after one pattern: a form for the pattern
 * and start number, a live example, and an OK action that closes the dialog and then renames each
 * object in list order. The example always shows the name the first object would get, and it is
 * recomputed whenever the pattern or the start number changes. A name that can't be set makes a
 * beep, and the remaining objects are still renamed.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.LambdaAction;

/**
 * Renames several album objects at once after a name pattern, where a run of '#' stands for a
 * counter padded to that many digits, e.g. "Holiday ###" gives "Holiday 001", "Holiday 002"...
 * Files keep their extensions.
 */
public class JRenameDialog extends JSmartDialog {

    private final List<AlbumObject> objects;
    private final JTextField pattern = new JTextField("###", 24);
    private final JSpinner start = new JSpinner(new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
    private final JLabel example = new JLabel();

    private JRenameDialog(Frame owner, List<AlbumObject> objects) {
        super(owner, true);
        this.objects = objects;
        setTitle(Msg.get("ui.rename") + " (" + objects.size() + ")");
        ControlPanel panel = new ControlPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        panel.add(new JLabel(Msg.get("ui.namePattern")));
        panel.add("tab hfill", pattern);
        panel.add("br", new JLabel(Msg.get("ui.startNumber")));
        panel.add("tab", start);
        panel.add("br", new JLabel(Msg.get("ui.example") + ":"));
        panel.add("tab", example);
        // Uses the first object at index 0, so the list must not be empty; show() ensures this.
        StateMonitor.monitoring(pattern, start).onChange(c -> example.setText(newName(objects.get(0), 0)));
        example.setText(newName(objects.get(0), 0));

        registerActions(new LambdaAction<>(Msg.get("ok"), () -> {
            // The dialog is closed before renaming, so a beep for a failed name comes after it is
            // gone.
            dispose();
            rename();
        }), new LambdaAction<>(Msg.get("cancel"), this::dispose));
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Asks for a name pattern and renames the objects in the given order.
     */
    public static void show(Frame owner, List<AlbumObject> objects) {
        // An empty list opens no dialog, since the constructor needs a first object for the
        // example.
        if (!objects.isEmpty()) {
            new JRenameDialog(owner, objects).setVisible(true);
        }
    }

    /**
     * The new name of the object at the given index of the list.
     */
    String newName(AlbumObject ao, int index) {
        String p = pattern.getText();
        String number = String.valueOf((Integer) start.getValue() + index);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("#+").matcher(p);
        StringBuilder name = new StringBuilder();
        // Only the first run of '#' is replaced, later ones stay as typed: "A#-##" with start 5 at
        // index 2 gives "A7-##". Padding never cuts digits: "###" with 12 gives "012", but "#"
        // with 12 gives "12".
        if (m.find()) {
            String padded = number.length() < m.group().length()
                    ? "0".repeat(m.group().length() - number.length()) + number : number;
            name.append(p, 0, m.start()).append(padded).append(p.substring(m.end()));
        } else {
            // Without any '#', a space and the plain number are appended: "Trip" with start 1
            // gives "Trip 1".
            name.append(p).append(' ').append(number);
        }
        String old = ao.getName();
        int dot = old.lastIndexOf('.');
        // A folder never gets an extension, and neither does a name whose only dot is its first
        // character, such as ".hidden"; "img.jpg" passes on ".jpg".
        if (!ao.isFolder() && dot > 0) {
            name.append(old.substring(dot));
        }
        return name.toString();
    }

    private void rename() {
        for (int i = 0; i < objects.size(); i++) {
            AlbumObject ao = objects.get(i);
            // Each object gets its own index i, so numbers follow the list order. A failure does
            // not stop the loop or undo earlier renames.
            if (!ao.setName(newName(ao, i))) {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
