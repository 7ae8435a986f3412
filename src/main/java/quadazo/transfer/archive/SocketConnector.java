/*
 * Declares how a socket is opened, directly or through an intermediate host and port, with a
 * secure flag and an error log.
 */
package quadazo.transfer.archive;

import java.net.Socket;

public abstract interface SocketConnector {
    public abstract Socket connect(String host, int port)
            throws Exception;

    public abstract Socket connectVia(String host,
                                      int port, String viaHost, int viaPort)
            throws Exception;

    public abstract void setSecure(boolean secure);

    public abstract String getErrorLog();
}
