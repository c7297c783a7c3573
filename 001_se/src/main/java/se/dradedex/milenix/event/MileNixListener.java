/*
 * Declares six callbacks for program-wide events, each given a MileNixEvent; MileNixAdapter
 * implements all of them as empty methods.
 */
package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Listens to the events of the main window.
 */
public interface MileNixListener extends EventListener {

    public void skinChanged(MileNixEvent e);

    public void styleChanged(MileNixEvent e);

    public void skinUIDisplayed(MileNixEvent e);

    public void skinUIHidden(MileNixEvent e);

    public void albumCreationStarted(MileNixEvent e);

    public void albumCreationFinished(MileNixEvent e);
}
