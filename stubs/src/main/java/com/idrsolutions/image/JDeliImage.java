/*
 * Stand-in for a commercial codec library that no package registry serves: only the version
 * field that the program sets.
 */
package com.idrsolutions.image;

public class JDeliImage {

    public static String version;
}
