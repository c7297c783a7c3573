/*
 * Stand-in for the output formats of a commercial codec library that no package registry serves.
 */
package com.idrsolutions.image.encoder;

public enum OutputFormat { WEBP }
