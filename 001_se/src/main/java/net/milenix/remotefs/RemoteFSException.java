package net.milenix.remotefs;

/**
 * A remote file system refused a command, such as a failed login, a missing file or an unsupported
 * protocol. Failures of the connection itself are IOExceptions.
 */
public class RemoteFSException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteFSException(String message) {
        super(message);
    }
}
