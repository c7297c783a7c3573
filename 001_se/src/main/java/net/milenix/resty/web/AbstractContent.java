package net.milenix.resty.web;

import java.io.IOException;
import java.net.URLConnection;

/**
 * The body of a request that sends content, such as a form.
 */
public abstract class AbstractContent {

    /**
     * Sets the request's content headers and writes the body to the connection.
     */
    protected abstract void addContent(URLConnection connection) throws IOException;
}
