package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button that is only an icon, without border or background, like {@link JPlainButton}.
 * It can have another tool tip while selected ({@link #setSelectedToolTipText(String)}).
 */
public class JPlainToggleButton extends JToggleButton {

    private String toolTipText;
    private String selectedToolTipText;

    public JPlainToggleButton(Icon icon, Icon rolloverIcon) {
        super(icon);
        init();
        setRolloverEnabled(true);
        setRolloverIcon(rolloverIcon);
    }

    private void init() {
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusable(false);
        addItemListener(e -> updateToolTip());
    }

    @Override
    public void setToolTipText(String text) {
        toolTipText = text;
        updateToolTip();
    }

    public void setSelectedToolTipText(String text) {
        selectedToolTipText = text;
        updateToolTip();
    }

    private void updateToolTip() {
        super.setToolTipText(isSelected() && selectedToolTipText != null ? selectedToolTipText : toolTipText);
    }
}
