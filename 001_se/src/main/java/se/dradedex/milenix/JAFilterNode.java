package se.dradedex.milenix;

import java.util.Objects;

/**
 * A filter of the engine's filter list with the stage (image category) it applies to. Two nodes
 * are equal when they hold the same filter for the same stage, so a filter can be removed by a
 * fresh node.
 */
public class JAFilterNode {

    private final JAFilter filter;
    private final int stage;

    public JAFilterNode(JAFilter filter, int stage) {
        this.filter = filter;
        this.stage = stage;
    }

    public JAFilter getFilter() {
        return filter;
    }

    public int getStage() {
        return stage;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JAFilterNode && ((JAFilterNode) o).stage == stage
                && Objects.equals(((JAFilterNode) o).filter, filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filter, stage);
    }

    @Override
    public String toString() {
        return stage + ":" + filter;
    }
}
