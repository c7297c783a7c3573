package net.milenix.util;

import java.util.ArrayList;

/**
 * An ArrayList whose order carries no meaning, so a holder that needs the elements ordered knows
 * it has to sort them first.
 */
public class UnorderedArrayList<E> extends ArrayList<E> {
}
