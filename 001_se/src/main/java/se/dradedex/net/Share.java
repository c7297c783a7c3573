package se.dradedex.net;

/**
 * A local folder served by the preview server under a URI path. Shares are equal and ordered by
 * their URI, so a set holds one share per URI.
 */
public class Share implements Comparable<Share> {

    public String localPath;
    public String uri;
    public boolean active;
    public boolean passwordProtect;
    public String userName;
    public String password;

    public Share(String localPath, String uri, boolean active) {
        this.localPath = localPath;
        this.uri = uri;
        this.active = active;
    }

    @Override
    public int compareTo(Share o) {
        return uri.compareTo(o.uri);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Share && uri.equals(((Share) obj).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri + " -> " + localPath;
    }
}
