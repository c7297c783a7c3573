package net.milenix.util;

import java.util.LinkedHashMap;

/**
 * Named parameters, such as the settings passed to the video encoder, in the order they were put.
 */
public class Parameters extends LinkedHashMap<String, String> {
}
