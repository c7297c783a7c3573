package se.dradedex.milenix;

/**
 * How an account's files are transferred. Account profiles and options name the protocol by its
 * constant's name.
 */
public enum TransferProtocol {
    /** Plain FTP */
    ftp,
    /** FTP with explicit TLS (AUTH TLS on the FTP port) */
    ftpes,
    /** FTP with implicit TLS (TLS from the start, usually port 990) */
    commons_ftps,
    /** SSH file transfer, used by the maker's hosting */
    sftp
}
