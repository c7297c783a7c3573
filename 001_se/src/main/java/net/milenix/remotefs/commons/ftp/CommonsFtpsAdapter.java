/*
 * Runs FTP over TLS through the parent's methods on an FTPSClient. After the parent's login, PBSZ
 * 0 and PROT P make the data channel encrypted as well. The commons_ftps protocol selects implicit
 * TLS; any other selects explicit.
 */
package net.milenix.remotefs.commons.ftp;

import java.io.IOException;

import net.milenix.remotefs.RemoteFSException;

import org.apache.commons.net.ftp.FTPSClient;

import se.dradedex.milenix.TransferProtocol;

public class CommonsFtpsAdapter extends CommonsFtpAdapter {

    private final FTPSClient client;

    public CommonsFtpsAdapter(TransferProtocol protocol) {
        super(new FTPSClient("TLS", protocol == TransferProtocol.commons_ftps));
        client = (FTPSClient) getClient();
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        super.connect(server, user, password);
        client.execPBSZ(0);
        client.execPROT("P");
    }

}
