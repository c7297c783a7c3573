/*
 * Three menu actions work on one text component. Find asks for a term and selects its next match.
 * Find next repeats the last term, or opens the find dialog when no term is set yet. Replace asks
 * for a term and a replacement and swaps every match. The last term is kept in searchText and is
 * shared by the actions. Outcomes go to a status consumer, which ignores them until onStatus sets
 * one.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Msg;

/**
 * Find, find next and replace all for a text component, as actions for a menu. Searching ignores
 * case and wraps around the end of the text. The outcome is reported to the status consumer.
 */
public class FindAndReplace {

    private static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    private final Component owner;
    private final JTextComponent text;
    /**
     * Null until a term is confirmed in either dialog; find next checks this to decide whether it
     * must ask first.
     */
    private String searchText;
    private Consumer<String> status = s -> { };

    public final Action findAction = new AbstractAction(Msg.get("ui.find") + "...") {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String s = (String) JOptionPane.showInputDialog(owner, Msg.get("ui.find"), Msg.get("ui.find"),
                    JOptionPane.PLAIN_MESSAGE, null, null, searchText);
            // Null means the dialog was cancelled, and empty input is ignored too; in both cases
            // the earlier term is kept.
            if (s != null && !s.isEmpty()) {
                searchText = s;
                findNext();
            }
        }
    };

    public final Action findNextAction = new AbstractAction(Msg.get("ui.findNext")) {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (searchText == null) {
                findAction.actionPerformed(e);
            } else {
                findNext();
            }
        }
    };

    public final Action replaceAction = new AbstractAction(Msg.get("ui.replace") + "...") {
        {
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, MENU_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JTextField find = new JTextField(searchText, 24);
            JTextField replacement = new JTextField(24);
            JPanel panel = new JPanel(new GridLayout(0, 1));
            panel.add(new JLabel(Msg.get("ui.find")));
            panel.add(find);
            panel.add(new JLabel(Msg.get("ui.replaceWith")));
            panel.add(replacement);
            // Replacing happens only on OK with a non-empty term, and the term is kept for later
            // find next.
            if (JOptionPane.showConfirmDialog(owner, panel, Msg.get("ui.replace"), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !find.getText().isEmpty()) {
                searchText = find.getText();
                replaceAll(replacement.getText());
            }
        }
    };

    public FindAndReplace(Component owner, JTextComponent text) {
        this.owner = owner;
        this.text = text;
    }

    /**
     * Sets who is told about found, not found and replaced.
     */
    public void onStatus(Consumer<String> status) {
        this.status = status;
    }

    private void findNext() {
        String content = text.getText().toLowerCase();
        String sought = searchText.toLowerCase();
        // Both texts are lower-cased so the match ignores case, and the search starts at the end
        // of the selection so each call steps past the match it last selected. Example: in
        // "abcabc" with "bc" selected at 1..3, the search starts at 3 and finds 4.
        int i = content.indexOf(sought, text.getSelectionEnd());
        if (i == -1) {
            // When nothing follows the selection, the search wraps around and starts again from
            // the beginning.
            i = content.indexOf(sought);
        }
        if (i == -1) {
            status.accept(Msg.get("ui.notFound", searchText));
            Toolkit.getDefaultToolkit().beep();
        } else {
            text.select(i, i + sought.length());
            // Makes the selection show even though focus may still be away from the text, as after
            // a dialog closes.
            text.getCaret().setSelectionVisible(true);
            status.accept("");
        }
    }

    private void replaceAll(String replacement) {
        // The term is quoted so that characters such as '.' or '*' match literally, and the
        // replacement is quoted so '$' and '\' are inserted as typed.
        Matcher m = Pattern.compile(Pattern.quote(searchText), Pattern.CASE_INSENSITIVE).matcher(text.getText());
        int count = 0;
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            count++;
        }
        m.appendTail(sb);
        // With no match the text is not set again, so the document stays untouched; the count,
        // zero included, is still reported.
        if (count > 0) {
            text.setText(sb.toString());
        }
        status.accept(Msg.get("ui.replacedCount", count));
    }
}
