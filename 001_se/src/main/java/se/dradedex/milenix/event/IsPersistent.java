package se.dradedex.milenix.event;

/**
 * Marks a {@link MileNixListener} that stays registered when the skin changes. Other listeners are
 * dropped after they have been told of the change, as they usually belong to the old skin.
 */
public interface IsPersistent {
}
