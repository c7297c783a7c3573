/*
 * Turns a JSlider into a two-thumb range control by reading the model's value as the lower end and
 * value plus extent as the upper end. setValue and setUpperValue each move one end and keep the
 * other fixed, clamped so that the lower end never passes the upper. The private UI computes and
 * paints a second thumb rectangle from the upper value and fills the track between the thumb
 * centers. Its track listener decides which thumb a press grabs, drives the two setters while
 * dragging, and holds the dragging flags that the slider exposes.
 */
package se.dradedex.component.slider;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A horizontal slider with two thumbs choosing a range: the lower end is the value, the upper end
 * is the value plus the extent. Which thumb is being dragged is told by isLowerDragging() and
 * isUpperDragging().
 */
public class RangeSlider extends JSlider {

    public RangeSlider() {
        super(0, 100, 0);
        // Both thumbs start together at the minimum.
        setExtent(0);
    }

    @Override
    public void updateUI() {
        // Every look-and-feel change installs a new RangeSliderUI, so the casts in isLowerDragging
        // and isUpperDragging find it.
        setUI(new RangeSliderUI(this));
        updateLabelUIs();
    }

    @Override
    public void setValue(int value) {
        int old = getValue();
        if (value == old) {
            return;
        }
        // The upper end stays where it is
        int upper = old + getExtent();
        // The lower end is clamped between the minimum and the fixed upper end. With value 30 and
        // extent 20, setValue(70) gives value 50 and extent 0, and setValue(-5) with minimum 0
        // gives value 0 and extent 50.
        int lower = Math.max(getMinimum(), Math.min(value, upper));
        getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    public int getUpperValue() {
        return getValue() + getExtent();
    }

    public void setUpperValue(int value) {
        // Clamped between the lower end and the maximum. With value 30 and maximum 100,
        // setUpperValue(120) gives extent 70, and setUpperValue(10) gives extent 0.
        int upper = Math.max(getValue(), Math.min(value, getMaximum()));
        setExtent(upper - getValue());
    }

    public boolean isLowerDragging() {
        return ((RangeSliderUI) getUI()).lowerDragging;
    }

    public boolean isUpperDragging() {
        return ((RangeSliderUI) getUI()).upperDragging;
    }

    private static class RangeSliderUI extends BasicSliderUI {

        private Rectangle upperThumbRect = new Rectangle();
        boolean lowerDragging, upperDragging;

        RangeSliderUI(RangeSlider slider) {
            super(slider);
        }

        @Override
        protected TrackListener createTrackListener(JSlider slider) {
            return new RangeTrackListener();
        }

        @Override
        protected void calculateThumbSize() {
            super.calculateThumbSize();
            // Both thumbs share the size computed for the lower one.
            upperThumbRect.setSize(thumbRect.width, thumbRect.height);
        }

        @Override
        protected void calculateThumbLocation() {
            super.calculateThumbLocation();
            // Centered on the upper value's x position, at the same height as the lower thumb.
            int x = xPositionForValue(((RangeSlider) slider).getUpperValue()) - upperThumbRect.width / 2;
            upperThumbRect.setLocation(x, thumbRect.y);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            Rectangle lower = thumbRect;
            // paintThumb draws at thumbRect, so the field points at the upper rectangle for one
            // call and is then put back, since the base UI also uses thumbRect for layout and hit
            // testing.
            thumbRect = upperThumbRect;
            paintThumb(g);
            thumbRect = lower;
        }

        @Override
        public void paintTrack(Graphics g) {
            super.paintTrack(g);
            Color range = UIManager.getColor("Slider.thumbColor");
            g.setColor(range != null ? range : Color.GRAY);
            // The band runs from the lower thumb's center to the upper thumb's center, 4 pixels
            // high around the track's middle.
            int x1 = thumbRect.x + thumbRect.width / 2;
            int x2 = upperThumbRect.x + upperThumbRect.width / 2;
            int y = trackRect.y + trackRect.height / 2;
            g.fillRect(x1, y - 2, x2 - x1, 4);
        }

        private class RangeTrackListener extends TrackListener {
            private int offset;

            @Override
            public void mousePressed(MouseEvent e) {
                if (!slider.isEnabled()) {
                    return;
                }
                // When the thumbs overlap, the upper one is taken unless it is at the maximum
                boolean upper = upperThumbRect.contains(e.getPoint())
                        && (!thumbRect.contains(e.getPoint()) || slider.getValue() + slider.getExtent() < slider.getMaximum());
                // With value 100, extent 0 and maximum 100, both thumbs cover the point and the
                // lower one is grabbed, so the range can still be pulled down.
                boolean lower = !upper && thumbRect.contains(e.getPoint());
                if (upper || lower) {
                    Rectangle r = upper ? upperThumbRect : thumbRect;
                    // The distance from the press to the thumb's left edge, kept so the thumb does
                    // not jump to center on the pointer when the drag begins.
                    offset = e.getX() - r.x;
                    upperDragging = upper;
                    lowerDragging = lower;
                    slider.setValueIsAdjusting(true);
                } else {
                    super.mousePressed(e);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!upperDragging && !lowerDragging) {
                    return;
                }
                // The pointer minus the offset is where the thumb's left edge should be; adding
                // half a width gives its center, which valueForXPosition turns into a value.
                int value = valueForXPosition(e.getX() - offset + thumbRect.width / 2);
                RangeSlider rs = (RangeSlider) slider;
                if (upperDragging) {
                    rs.setUpperValue(value);
                } else {
                    rs.setValue(value);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                boolean dragging = upperDragging || lowerDragging;
                upperDragging = false;
                lowerDragging = false;
                // Only a drag begun here ends the adjusting state; other releases go to the base
                // listener, which handles clicks on the track.
                if (dragging) {
                    slider.setValueIsAdjusting(false);
                } else {
                    super.mouseReleased(e);
                }
                slider.repaint();
            }
        }
    }
}
