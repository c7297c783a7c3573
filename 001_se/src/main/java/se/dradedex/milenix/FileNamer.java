package se.dradedex.milenix;

/**
 * Names the files the album engine makes. The engine holds one, which scripts may replace through
 * setFileNamer.
 */
public interface FileNamer {
}
