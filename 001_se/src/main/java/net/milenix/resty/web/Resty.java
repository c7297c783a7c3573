package net.milenix.resty.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * A small REST client over URLConnection. A GET reads an address into a resource; giving content
 * makes the request a POST of that content. Subclasses choose the resource types and may set up
 * each connection, for example with timeouts.
 */
public abstract class Resty {

    public abstract AbstractResource text(URI anUri) throws IOException;

    public abstract AbstractResource text(URI anUri, AbstractContent content) throws IOException;

    public abstract AbstractResource xml(URI anUri) throws IOException;

    public abstract AbstractResource xml(URI anUri, AbstractContent requestContent) throws IOException;

    public AbstractResource text(String url) throws IOException {
        return text(toURI(url));
    }

    public AbstractResource xml(String url) throws IOException {
        return xml(toURI(url));
    }

    private static URI toURI(String url) throws MalformedURLException {
        try {
            return new URI(url);
        } catch (URISyntaxException ex) {
            throw new MalformedURLException(ex.getMessage());
        }
    }

    /**
     * Opens a connection that asks for the resource's media types.
     */
    protected <T extends AbstractResource> URLConnection openConnection(URI anUri, T resource) throws IOException, MalformedURLException {
        URLConnection connection = anUri.toURL().openConnection();
        connection.setRequestProperty("Accept", resource.getAcceptedTypes());
        return connection;
    }

    protected <T extends AbstractResource> T doGET(URI anUri, T resource) throws IOException {
        resource.fill(openConnection(anUri, resource));
        return resource;
    }

    protected <T extends AbstractResource> T doPOSTOrPUT(URI anUri, AbstractContent content, T resource) throws IOException {
        URLConnection connection = openConnection(anUri, resource);
        content.addContent(connection);
        resource.fill(connection);
        return resource;
    }
}
