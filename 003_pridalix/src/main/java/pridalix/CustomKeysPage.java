/*
 * Provides a free-text editor for custom keys. It is a 7-row, 20-column monospace area with tab
 * size 2 and no line wrap, held in a scroll pane titled from the gui. The pane fills the page
 * above an explanatory label.
 */
package pridalix;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JSmartTextArea;

class CustomKeysPage
extends ControlPanel {
    JTextArea customKeys;
    JScrollPane customKeysPane;
    final SkinPanel outer;

    CustomKeysPage(SkinPanel outer) {
        this.customKeys = new JSmartTextArea(7, 20);
        this.customKeysPane = new JScrollPane(this.customKeys);
        // Must be set before the setFont and getText calls below use outer.gui; the two fields
        // above don't need it.
        this.outer = outer;
        this.customKeys.setEditable(true);
        this.customKeys.setLineWrap(false);
        this.customKeys.setFont(this.outer.gui.mono);
        this.customKeys.setTabSize(2);
        this.customKeysPane.setBorder(BorderFactory.createTitledBorder(this.outer.gui.getText("ui.customKeys")));
        this.add("hfill vfill", this.customKeysPane);
        this.add("br", new JLabel(this.outer.gui.getText("ui.customKeysInfo")));
    }
}
