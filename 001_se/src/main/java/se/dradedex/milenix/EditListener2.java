package se.dradedex.milenix;

/**
 * An {@link EditListener} that also keeps a state of its own, which it is asked to save before the
 * edited object changes or is saved.
 */
public interface EditListener2 extends EditListener {

    public void saveState();
}
