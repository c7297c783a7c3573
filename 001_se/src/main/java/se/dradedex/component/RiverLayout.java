package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays components out left to right like words in a text, steered by the constraint string each
 * one is added with, e.g. <code>add("br tab hfill", field)</code>. Space-separated flags:
 * <ul>
 * <li>"br": the component starts a new line; "p": it starts a new paragraph (a line with a larger
 * gap above).</li>
 * <li>"tab": the component starts at the next tab stop. Tab stops are shared by all lines of the
 * container, so "label, tab field" lines form aligned columns.</li>
 * <li>"hfill": the component widens to fill the line (or up to the next tab stop); "vfill": the line
 * takes the free height of the container and the component fills the line's height.</li>
 * <li>"left" (default), "center", "right": the alignment of the line of this component (lines
 * without tabs only).</li>
 * <li>"vtop", "vcenter" (default, also "label"), "vbottom": the component's place in a line taller
 * than it.</li>
 * </ul>
 * Invisible components take no space. The content has a margin of hgap/vgap inside the
 * container's insets.
 */
public class RiverLayout implements LayoutManager2 {

    protected final int hgap;
    protected final int vgap;
    private final Map<Component, String[]> constraints = new HashMap<>();

    public RiverLayout() {
        this(10, 5);
    }

    public RiverLayout(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * The space between the container's insets and the content.
     */
    protected Insets getMargin() {
        return new Insets(vgap, hgap, vgap, hgap);
    }

    /**
     * The gap above a line that starts a paragraph ("p").
     */
    protected int getParagraphGap() {
        return vgap + 8;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        constraints.put(comp, name == null ? new String[0] : name.trim().toLowerCase().split("\\s+"));
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraint) {
        addLayoutComponent(constraint instanceof String s ? s : null, comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    protected boolean has(Component comp, String flag) {
        String[] flags = constraints.get(comp);
        return flags != null && Arrays.asList(flags).contains(flag);
    }

    /**
     * A line: its segments (the parts between tabs), the gap above it and its alignment.
     */
    private class Line {
        final List<List<Component>> segments = new ArrayList<>();
        int gap;
        String align = "left";
        boolean vfill;
        int height;

        Line(int gap) {
            this.gap = gap;
            segments.add(new ArrayList<>());
        }

        List<Component> last() {
            return segments.get(segments.size() - 1);
        }

        boolean isEmpty() {
            return segments.stream().allMatch(List::isEmpty);
        }

        int width(int segment) {
            List<Component> seg = segments.get(segment);
            int w = Math.max(0, seg.size() - 1) * hgap;
            for (Component c : seg) {
                w += c.getPreferredSize().width;
            }
            return w;
        }
    }

    private List<Line> lines(Container parent) {
        List<Line> lines = new ArrayList<>();
        Line line = null;
        for (Component c : parent.getComponents()) {
            boolean p = has(c, "p");
            if (line == null || p || has(c, "br")) {
                line = new Line(p ? getParagraphGap() : vgap);
                lines.add(line);
            }
            // A hidden component still opens its tab column, so the columns stay aligned.
            if (has(c, "tab")) {
                line.segments.add(new ArrayList<>());
            }
            if (!c.isVisible()) {
                continue;
            }
            for (String a : new String[] { "center", "right" }) {
                if (has(c, a)) {
                    line.align = a;
                }
            }
            line.vfill |= has(c, "vfill");
            line.last().add(c);
            line.height = Math.max(line.height, c.getPreferredSize().height);
        }
        lines.removeIf(Line::isEmpty);
        return lines;
    }

    /**
     * Tab stop k lies where the widest segment k-1 of all lines ends, counted from stop k-1.
     */
    private int[] tabStops(List<Line> lines, int left) {
        int n = lines.stream().mapToInt(l -> l.segments.size()).max().orElse(1);
        int[] stops = new int[n];
        stops[0] = left;
        for (int k = 1; k < n; k++) {
            stops[k] = stops[k - 1];
            for (Line l : lines) {
                if (l.segments.size() > k) {
                    int w = l.width(k - 1);
                    stops[k] = Math.max(stops[k], stops[k - 1] + w + (w > 0 ? hgap : 0));
                }
            }
        }
        return stops;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            List<Line> lines = lines(parent);
            int[] stops = tabStops(lines, 0);
            Dimension d = new Dimension();
            for (int i = 0; i < lines.size(); i++) {
                Line l = lines.get(i);
                int last = l.segments.size() - 1;
                d.width = Math.max(d.width, stops[last] + l.width(last));
                d.height += l.height + (i > 0 ? l.gap : 0);
            }
            Insets in = parent.getInsets();
            Insets m = getMargin();
            d.width += in.left + in.right + m.left + m.right;
            d.height += in.top + in.bottom + m.top + m.bottom;
            return d;
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            Insets m = getMargin();
            int left = in.left + m.left;
            int right = parent.getWidth() - in.right - m.right;
            List<Line> lines = lines(parent);
            int[] stops = tabStops(lines, left);

            // Free height goes to the "vfill" lines, shared evenly.
            int extraHeight = parent.getHeight() - preferredLayoutSize(parent).height;
            long vfills = lines.stream().filter(l -> l.vfill).count();
            int y = in.top + m.top;
            for (int i = 0; i < lines.size(); i++) {
                Line l = lines.get(i);
                y += i > 0 ? l.gap : 0;
                int h = l.height + (l.vfill && extraHeight > 0 ? (int) (extraHeight / vfills) : 0);
                int last = l.segments.size() - 1;
                int offset = 0;
                if (last == 0 && !l.align.equals("left")) {
                    int free = right - left - l.width(0);
                    offset = l.align.equals("center") ? free / 2 : free;
                }
                for (int k = 0; k <= last; k++) {
                    List<Component> seg = l.segments.get(k);
                    int x = stops[k] + Math.max(0, offset);
                    int end = k < last ? stops[k + 1] - hgap : right;
                    // "hfill" components share what is left up to the end of the segment; in the
                    // last segment they may also shrink, down to their minimum width.
                    long hfills = seg.stream().filter(c -> has(c, "hfill")).count();
                    int extra = end - x - l.width(k);
                    if (k < last) {
                        extra = Math.max(0, extra);
                    }
                    for (Component c : seg) {
                        Dimension pref = c.getPreferredSize();
                        int w = pref.width;
                        if (hfills > 0 && has(c, "hfill")) {
                            w = Math.max(c.getMinimumSize().width, w + (int) (extra / hfills));
                        }
                        int ch = has(c, "vfill") ? h : Math.min(h, pref.height);
                        int cy = has(c, "vtop") ? y : has(c, "vbottom") ? y + h - ch : y + (h - ch) / 2;
                        c.setBounds(x, cy, w, ch);
                        x += w + hgap;
                    }
                }
                y += h;
            }
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
