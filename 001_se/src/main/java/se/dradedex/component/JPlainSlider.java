package se.dradedex.component;

import javax.swing.JSlider;

/**
 * A bare horizontal slider: no ticks or labels, no background, not focusable. For zoom sliders and
 * the like in bars.
 */
public class JPlainSlider extends JSlider {

    public JPlainSlider(int min, int max, int value) {
        super(HORIZONTAL, min, max, value);
        setOpaque(false);
        setPaintTicks(false);
        setPaintLabels(false);
        setFocusable(false);
    }
}
