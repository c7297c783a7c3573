package se.dradedex.milenix;

/**
 * The file namer the engine uses unless a skin sets another.
 */
public class StandardFileNamer implements FileNamer {
}
