package se.dradedex.milenix.event;

/**
 * A {@link MileNixListener} that ignores every event, to be extended by listeners that need only
 * some of them.
 */
public class MileNixAdapter implements MileNixListener {

    @Override
    public void skinChanged(MileNixEvent e) {
    }

    @Override
    public void styleChanged(MileNixEvent e) {
    }

    @Override
    public void skinUIDisplayed(MileNixEvent e) {
    }

    @Override
    public void skinUIHidden(MileNixEvent e) {
    }

    @Override
    public void albumCreationStarted(MileNixEvent e) {
    }

    @Override
    public void albumCreationFinished(MileNixEvent e) {
    }
}
